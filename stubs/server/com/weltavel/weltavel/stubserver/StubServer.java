// Stand-in for the app's remote hosts in tests: the API server (service.example), the menu host
// (menus.example) and the image host (venues.example). The real API server can't be had, so every
// answer is computed from /stub-server.json and from what was posted.
package com.weltavel.weltavel.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class StubServer
{
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final double RADIUS_KM = 50.0;

	private static final Pattern CATEGORY = Pattern.compile("/api/venue_categories/(.+)\\.json");
	private static final Pattern VENUE = Pattern.compile("/api/venues/([^/]+)\\.json");
	private static final Pattern SECTIONS = Pattern.compile("/api/venues/([^/]+)/sections\\.json");
	private static final Pattern SECTION = Pattern.compile("/api/venues/([^/]+)/sections/([^/]+)\\.json");
	private static final Pattern MENU = Pattern.compile("/menus\\.example/locations/([^/]+)/menu\\.json");
	private static final Pattern USER = Pattern.compile("/api/users/([^/]+)\\.json");
	private static final Pattern CARDS = Pattern.compile("/api/users/([^/]+)/credit_cards\\.json");
	private static final Pattern CARD = Pattern.compile("/api/users/([^/]+)/credit_cards/([^/]+)\\.json");
	private static final Pattern ORDERS = Pattern.compile("/api/users/([^/]+)/orders\\.json");
	private static final Pattern PLACE = Pattern.compile("/api/concessions/([^/]+)/orders\\.json");

	/** The loaded data file (users and receipts are kept in it too); public so a test can change it. */
	public JsonObject data;

	private HttpServer server;
	private ExecutorService executor;
	private int receipts = 0;

	/** One answer: a status and a JSON body. */
	private record Reply(int status, JsonElement body)
	{
	}

	private static final Reply NOT_ALLOWED = error(405, "Method not allowed");
	private static final Reply UNAUTHORIZED = new Reply(401,
			json("success", false, "errors", List.of("Invalid phone number, email or password")));

	/** Binds 127.0.0.1 on the port (0 = a free one), loads the data file and starts serving. */
	public static StubServer start(int port)
	{
		StubServer stub = new StubServer();
		try (InputStream in = StubServer.class.getResourceAsStream("/stub-server.json"))
		{
			if (in == null)
				throw new IllegalStateException("stub-server.json is not on the class path");
			stub.data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		stub.executor = Executors.newCachedThreadPool(task ->
		{
			Thread thread = new Thread(task, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
		stub.server.setExecutor(stub.executor);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	/** Serves on the given port (default 8123) until killed. */
	public static void main(String[] args) throws InterruptedException
	{
		System.out.println("Stub server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8123).getUrl());
		Thread.currentThread().join();
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod().toUpperCase();
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith(".png") && method.equals("GET"))
			{
				send(exchange, 200, "image/png", png(path));
				return;
			}
			String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
			Reply reply;
			String json;
			synchronized (this)
			{
				reply = route(method, path, query(exchange.getRequestURI().getRawQuery()),
						exchange.getRequestHeaders().getFirst("Authorization"), body);
				json = GSON.toJson(reply.body());
			}
			send(exchange, reply.status(), null, json.getBytes(StandardCharsets.UTF_8));
		}
		catch (RuntimeException e)
		{
			// A body that is not a JSON object is the client's fault; anything else is a stub bug.
			boolean bad = e instanceof JsonParseException || e instanceof IllegalStateException;
			send(exchange, bad ? 400 : 500, null, GSON.toJson(json("errors",
					List.of(bad ? "Malformed JSON body" : "Stub server error: " + e))).getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type == null ? "application/json; charset=utf-8" : type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> params = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	/** A 64x64 PNG of one colour, chosen from the path. */
	private static byte[] png(String path) throws IOException
	{
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(path.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private Reply route(String method, String path, Map<String, String> query, String auth, JsonObject body)
	{
		Matcher m;
		if (path.endsWith(".png"))
			return NOT_ALLOWED;
		if (path.equals("/version.json"))
			return method.equals("GET") ? ok(data.get("version")) : NOT_ALLOWED;
		if ((m = CATEGORY.matcher(path)).matches())
			return method.equals("GET") ? venuesInCategory(m.group(1)) : NOT_ALLOWED;
		if (path.equals("/api/venues.json"))
			return method.equals("GET") ? venuesNear(query) : NOT_ALLOWED;
		if ((m = VENUE.matcher(path)).matches())
			return method.equals("GET") ? venue(m.group(1)) : NOT_ALLOWED;
		if ((m = SECTIONS.matcher(path)).matches())
			return method.equals("GET") ? sections(m.group(1), null) : NOT_ALLOWED;
		if ((m = SECTION.matcher(path)).matches())
			return method.equals("GET") ? sections(m.group(1), m.group(2)) : NOT_ALLOWED;
		if ((m = MENU.matcher(path)).matches())
			return method.equals("GET") ? menu(m.group(1)) : NOT_ALLOWED;
		if (path.equals("/api/users/validate.json"))
			return method.equals("POST") ? validate(body) : NOT_ALLOWED;
		if (path.equals("/api/users.json"))
			return method.equals("POST") ? createUser(body) : NOT_ALLOWED;
		if (path.equals("/api/users/authenticate.json"))
			return method.equals("GET") ? authenticate(auth) : NOT_ALLOWED;
		if (path.equals("/api/password_resets.json"))
			return method.equals("POST") ? passwordReset(body) : NOT_ALLOWED;
		if ((m = USER.matcher(path)).matches())
			return method.equals("PUT") ? updateUser(m.group(1), auth, body) : NOT_ALLOWED;
		if ((m = CARDS.matcher(path)).matches())
			return method.equals("POST") ? addCard(m.group(1), auth, body) : NOT_ALLOWED;
		if ((m = CARD.matcher(path)).matches())
			return method.equals("DELETE") ? deleteCard(m.group(1), m.group(2), auth) : NOT_ALLOWED;
		if ((m = ORDERS.matcher(path)).matches())
			return method.equals("GET") ? orders(m.group(1), auth) : NOT_ALLOWED;
		if ((m = PLACE.matcher(path)).matches())
			return method.equals("POST") ? placeOrder(m.group(1), auth, body) : NOT_ALLOWED;
		return error(404, "Not found");
	}

	// ---- Venues, sections, menus ----

	private Reply venuesInCategory(String category)
	{
		JsonArray list = new JsonArray();
		for (JsonElement v : arr(data, "venues"))
			if (str(v.getAsJsonObject(), "category").equalsIgnoreCase(category))
				list.add(venueJson(v.getAsJsonObject(), false));
		return ok(json("venues", list));
	}

	/** The venues within RADIUS_KM of lat/lng, nearest first. */
	private Reply venuesNear(Map<String, String> query)
	{
		double lat = parse(query.get("lat")), lng = parse(query.get("lng"));
		if (Double.isNaN(lat) || Double.isNaN(lng))
			return error(400, "lat and lng are required");
		List<JsonObject> near = new ArrayList<>();
		for (JsonElement v : arr(data, "venues"))
			if (distanceKm(lat, lng, v.getAsJsonObject()) <= RADIUS_KM)
				near.add(v.getAsJsonObject());
		near.sort(Comparator.comparingDouble(v -> distanceKm(lat, lng, v)));
		JsonArray list = new JsonArray();
		near.forEach(v -> list.add(venueJson(v, false)));
		return ok(json("venues", list));
	}

	/** Haversine distance from the point to the venue. */
	private static double distanceKm(double lat, double lng, JsonObject venue)
	{
		double lat2 = num(venue, "lat"), dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(num(venue, "lng") - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private Reply venue(String id)
	{
		JsonObject venue = byId(arr(data, "venues"), id);
		return venue == null ? error(404, "Venue not found") : ok(venueJson(venue, true));
	}

	/** One section of the venue, or all of them when sectionId is null. */
	private Reply sections(String venueId, String sectionId)
	{
		JsonObject venue = byId(arr(data, "venues"), venueId);
		if (venue == null)
			return error(404, "Venue not found");
		JsonArray list = new JsonArray();
		for (JsonElement s : arr(venue, "sections"))
			if (sectionId == null || str(s.getAsJsonObject(), "id").equals(sectionId))
				list.add(sectionJson(venue, s.getAsJsonObject()));
		if (sectionId == null)
			return ok(list);
		return list.isEmpty() ? error(404, "Section not found") : ok(list.get(0));
	}

	private Reply menu(String concessionId)
	{
		JsonObject menu = obj(obj(data, "menus"), concessionId);
		if (!menu.has("categories"))
			return error(404, "Menu not found");
		JsonArray categories = new JsonArray();
		for (JsonElement c : arr(menu, "categories"))
		{
			JsonObject category = c.getAsJsonObject();
			JsonArray items = new JsonArray();
			for (JsonElement item : arr(category, "items"))
				items.add(itemJson(item.getAsJsonObject()));
			categories.add(json("id", str(category, "id"), "name", str(category, "name"), "alcohol", bool(category, "alcohol"),
					"position", (int) num(category, "position"), "items", items));
		}
		return ok(json("categories", categories));
	}

	/** A venue without its lists (summary), or with sections, concessions, teams, events and tooltips (full). */
	private static JsonObject venueJson(JsonObject venue, boolean full)
	{
		JsonObject out = venue.deepCopy();
		for (String key : new String[] { "sections", "concessions", "teams", "events", "tooltips" })
			out.remove(key);
		if (!full)
			return out;
		JsonArray sections = new JsonArray();
		for (JsonElement s : arr(venue, "sections"))
			sections.add(sectionJson(venue, s.getAsJsonObject()));
		out.add("sections", sections);
		for (String key : new String[] { "concessions", "teams", "events", "tooltips" })
			out.add(key, arr(venue, key).deepCopy());
		return out;
	}

	/** A section with its rows and its concessions (absent when it has none). */
	private static JsonObject sectionJson(JsonObject venue, JsonObject section)
	{
		JsonObject pickup = byId(arr(venue, "concessions"), str(section, "concession_id"));
		JsonObject inseat = byId(arr(venue, "concessions"), str(section, "inseat_concession_id"));
		return json("id", str(section, "id"), "name", str(section, "name"), "description", str(section, "description"),
				"rows", arr(section, "rows").deepCopy(), "concession", pickup == null ? null : pickup.deepCopy(),
				"inseat_concession", inseat == null ? null : inseat.deepCopy());
	}

	/** An item as the app reads it; sides and toppings are always lists. */
	private static JsonObject itemJson(JsonObject item)
	{
		return json("id", str(item, "id"), "name", str(item, "name"), "description", str(item, "description"),
				"price", num(item, "price"), "unit_price", num(item, "price"),
				"image_url", "https://venues.example/items/" + str(item, "id") + ".png", "catalog", str(item, "catalog"),
				"alcohol", bool(item, "alcohol"), "weight", bool(item, "alcohol") ? 1 : 0,
				"sides", arr(item, "sides").deepCopy(), "toppings", arr(item, "toppings").deepCopy());
	}

	private JsonObject findItem(String concessionId, String itemId)
	{
		for (JsonElement c : arr(obj(obj(data, "menus"), concessionId), "categories"))
		{
			JsonObject item = byId(arr(c.getAsJsonObject(), "items"), itemId);
			if (item != null)
				return item;
		}
		return null;
	}

	// ---- Users and cards ----

	private Reply validate(JsonObject body)
	{
		JsonObject in = obj(body, "user");
		boolean taken = owner("phone_number", str(in, "phone_number")) != null || owner("email", str(in, "email")) != null;
		return ok(json("duplicate", taken));
	}

	private Reply createUser(JsonObject body)
	{
		JsonObject in = obj(body, "user");
		String phone = str(in, "phone_number").trim(), email = str(in, "email").trim();
		String password = str(in, "password");
		List<String> errors = new ArrayList<>();
		if (digits(phone).isEmpty())
			errors.add("Phone number can't be blank");
		else if (owner("phone_number", phone) != null)
			errors.add("Phone number has already been taken");
		if (email.isEmpty())
			errors.add("Email can't be blank");
		else if (owner("email", email) != null)
			errors.add("Email has already been taken");
		if (password.isEmpty())
			errors.add("Password can't be blank");
		else if (!password.equals(str(in, "password_confirmation")))
			errors.add("Password doesn't match confirmation");
		JsonObject attributes = obj(in, "credit_cards_attributes");
		for (String key : attributes.keySet())
			if (!validNumber(str(obj(attributes, key), "number")))
				errors.add("Credit cards number is invalid");
		if (!errors.isEmpty())
		{
			// User errors are a list of lists of messages.
			JsonArray lists = new JsonArray();
			errors.forEach(e -> lists.add(GSON.toJsonTree(List.of(e))));
			return new Reply(422, json("errors", lists));
		}
		JsonArray cards = new JsonArray(), credits = new JsonArray();
		for (String key : attributes.keySet())
			cards.add(storedCard(obj(attributes, key), nextCardId(cards)));
		JsonObject venue = byId(arr(data, "venues"), str(in, "venue_id"));
		if (venue != null && num(venue, "signup_credit") > 0)
			credits.add(json("venue_id", str(venue, "id"), "balance", money(num(venue, "signup_credit"))));
		JsonObject user = json("id", nextId(arr(data, "users")), "phone_number", phone, "email", email, "password", password,
				"venue_id", str(in, "venue_id"), "credit_cards", cards, "credits", credits, "receipts", new JsonArray());
		listIn(data, "users").add(user);
		return new Reply(201, userJson(user));
	}

	private Reply authenticate(String auth)
	{
		JsonObject user = login(auth);
		return user == null ? UNAUTHORIZED : ok(authJson(user));
	}

	private Reply updateUser(String id, String auth, JsonObject body)
	{
		JsonObject user = login(auth), in = obj(body, "user"), other;
		if (user == null || !str(user, "id").equals(id))
			return UNAUTHORIZED;
		String email = str(in, "email").trim(), phone = str(in, "phone_number").trim(), password = str(in, "password");
		List<String> errors = new ArrayList<>();
		if (!email.isEmpty() && (other = owner("email", email)) != null && other != user)
			errors.add("Email has already been taken");
		if (!digits(phone).isEmpty() && (other = owner("phone_number", phone)) != null && other != user)
			errors.add("Phone number has already been taken");
		if (!password.isEmpty() && !password.equals(str(in, "password_confirmation")))
			errors.add("Password doesn't match confirmation");
		if (!errors.isEmpty())
			return new Reply(422, json("success", false, "errors", errors));
		if (!email.isEmpty())
			user.addProperty("email", email);
		if (!digits(phone).isEmpty())
			user.addProperty("phone_number", phone);
		if (!password.isEmpty())
			user.addProperty("password", password);
		return ok(authJson(user));
	}

	private Reply passwordReset(JsonObject body)
	{
		String email = str(body, "email").isBlank() ? str(obj(body, "user"), "email") : str(body, "email");
		JsonObject user = owner("email", email);
		if (user == null)
			return new Reply(404, json("success", false, "errors", List.of("Email not found")));
		return ok(json("success", true, "message", "Password reset instructions were sent to " + str(user, "email") + ".",
				"errors", new JsonArray()));
	}

	private Reply addCard(String id, String auth, JsonObject body)
	{
		JsonObject user = login(auth), in = obj(body, "credit_card");
		if (user == null || !str(user, "id").equals(id))
			return UNAUTHORIZED;
		List<String> errors = new ArrayList<>();
		if (str(in, "name").isBlank())
			errors.add("Name can't be blank");
		if (!validNumber(str(in, "number")))
			errors.add("Number is invalid");
		int month = (int) parse(str(in, "expiration_month")), year = (int) parse(str(in, "expiration_year"));
		if (month < 1 || month > 12 || year < 1)
			errors.add("Expiration date is invalid");
		else if (!YearMonth.of(year < 100 ? 2000 + year : year, month).isAfter(YearMonth.now()))
			errors.add("Card has expired");
		if (!errors.isEmpty())
		{
			JsonObject out = cardJson(storedCard(in, null));
			out.add("errors", GSON.toJsonTree(errors));
			return new Reply(422, out);
		}
		JsonObject card = storedCard(in, nextCardId(new JsonArray()));
		listIn(user, "credit_cards").add(card);
		return new Reply(201, cardJson(card));
	}

	private Reply deleteCard(String id, String cardId, String auth)
	{
		JsonObject user = login(auth);
		if (user == null || !str(user, "id").equals(id))
			return UNAUTHORIZED;
		JsonObject card = byId(arr(user, "credit_cards"), cardId);
		if (card == null)
			return new Reply(404, json("credit_cards", cardsJson(user), "errors", List.of("Card not found")));
		arr(user, "credit_cards").remove(card);
		return ok(json("credit_cards", cardsJson(user), "errors", new JsonArray()));
	}

	/** The user's receipts, newest first, as a bare array. */
	private Reply orders(String id, String auth)
	{
		JsonObject user = login(auth);
		if (user == null || !str(user, "id").equals(id))
			return UNAUTHORIZED;
		JsonArray receipts = arr(user, "receipts"), newestFirst = new JsonArray();
		for (int i = receipts.size() - 1; i >= 0; i--)
			newestFirst.add(receipts.get(i));
		return ok(newestFirst);
	}

	/** The user as sent: never the password. */
	private static JsonObject userJson(JsonObject user)
	{
		return json("id", str(user, "id"), "phone_number", str(user, "phone_number"), "email", str(user, "email"),
				"venue_id", str(user, "venue_id"), "active", true, "credit_cards", cardsJson(user),
				"credits", arr(user, "credits"), "errors", new JsonArray());
	}

	private static JsonObject authJson(JsonObject user)
	{
		return json("success", true, "id", str(user, "id"), "user", userJson(user), "credit_cards", cardsJson(user),
				"credits", arr(user, "credits"), "errors", new JsonArray());
	}

	private static JsonArray cardsJson(JsonObject user)
	{
		JsonArray list = new JsonArray();
		for (JsonElement c : arr(user, "credit_cards"))
			list.add(cardJson(c.getAsJsonObject()));
		return list;
	}

	private static JsonObject cardJson(JsonObject card)
	{
		return json("id", str(card, "id").isEmpty() ? null : str(card, "id"), "name", str(card, "name"),
				"number", mask(str(card, "number")), "expiration_month", str(card, "expiration_month"),
				"expiration_year", str(card, "expiration_year"), "errors", new JsonArray());
	}

	/** A card as kept with the user: number masked, no security code. */
	private static JsonObject storedCard(JsonObject in, String id)
	{
		return json("id", id, "name", str(in, "name").trim(), "number", mask(digits(str(in, "number"))),
				"expiration_month", str(in, "expiration_month").trim(), "expiration_year", str(in, "expiration_year").trim(),
				"processor", str(in, "processor"));
	}

	/** All but the last 4 characters as '*'. */
	private static String mask(String number)
	{
		int keep = Math.min(4, number.length());
		return "*".repeat(number.length() - keep) + number.substring(number.length() - keep);
	}

	/** 12 to 19 digits; spaces and dashes allowed between them. */
	private static boolean validNumber(String number)
	{
		String d = digits(number);
		return d.length() >= 12 && d.length() <= 19 && d.length() == number.replaceAll("[\\s-]", "").length();
	}

	/** The next free card id across all users (and the given cards not stored yet). */
	private String nextCardId(JsonArray pending)
	{
		JsonArray all = pending.deepCopy();
		for (JsonElement u : arr(data, "users"))
			all.addAll(arr(u.getAsJsonObject(), "credit_cards"));
		return nextId(all);
	}

	/** The user named by a Basic Authorization header (phone digits or email, and password), or null. */
	private JsonObject login(String auth)
	{
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String decoded;
		try
		{
			decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		int colon = decoded.indexOf(':');
		String name = colon < 0 ? "" : decoded.substring(0, colon).trim();
		JsonObject user = name.contains("@") ? owner("email", name) : owner("phone_number", name);
		return user != null && str(user, "password").equals(decoded.substring(colon + 1)) ? user : null;
	}

	/** The user with this phone number (digits compared) or email (case ignored), or null. */
	private JsonObject owner(String field, String value)
	{
		for (JsonElement u : arr(data, "users"))
			if (!same(field, value).isEmpty() && same(field, str(u.getAsJsonObject(), field)).equals(same(field, value)))
				return u.getAsJsonObject();
		return null;
	}

	private static String same(String field, String value)
	{
		return field.equals("phone_number") ? digits(value) : value.trim().toLowerCase(Locale.ROOT);
	}

	// ---- Orders ----

	/** Prices an order from the concession's own menu and the owning venue's surcharges, then uses the user's credit. */
	private Reply placeOrder(String concessionId, String auth, JsonObject body)
	{
		JsonObject user = login(auth), venue = null, concession = null;
		if (user == null)
			return UNAUTHORIZED;
		for (JsonElement v : arr(data, "venues"))
			if (concession == null && (concession = byId(arr(v.getAsJsonObject(), "concessions"), concessionId)) != null)
				venue = v.getAsJsonObject();
		if (concession == null)
			return error(404, "Concession not found");
		JsonObject order = obj(body, "order");
		String name = str(concession, "name");
		boolean inseat = bool(order, "inseat");
		List<String> errors = new ArrayList<>();
		if (!"open".equalsIgnoreCase(str(concession, "status")))
			errors.add(name + " is closed");
		if (inseat && !bool(concession, "has_inseat?"))
			errors.add(name + " does not deliver to seats");
		if (!inseat && !bool(concession, "has_pickup?"))
			errors.add(name + " does not offer pickup");
		if (arr(order, "line_items").isEmpty())
			errors.add("Order has no items");

		double subtotal = 0;
		for (JsonElement l : arr(order, "line_items"))
		{
			JsonObject line = l.isJsonObject() ? l.getAsJsonObject() : new JsonObject();
			JsonObject item = findItem(concessionId, str(line, "item_id"));
			if (item == null)
			{
				errors.add("Item " + str(line, "item_id") + " is not on the menu");
				continue;
			}
			int quantity = (int) num(line, "quantity");
			if (quantity < 1)
				errors.add("Quantity of " + str(item, "name") + " must be at least 1");
			pick(arr(item, "sides"), arr(line, "side_ids"), "Side", str(item, "name"), errors);
			double unit = num(item, "price");
			for (JsonObject topping : pick(arr(item, "toppings"), arr(line, "topping_ids"), "Topping", str(item, "name"), errors))
				unit += num(topping, "price");
			subtotal += unit * Math.max(quantity, 0);
		}
		double tip = num(order, "tip");
		if (Double.isNaN(tip))
			errors.add("Tip is not a number");
		else if (tip < 0)
			errors.add("Tip can't be negative");
		JsonObject card = byId(arr(user, "credit_cards"), str(order, "credit_card_id"));
		if (card == null)
			errors.add("Credit card not found");
		if (!errors.isEmpty())
			return new Reply(422, json("errors", errors));

		subtotal = money(subtotal);
		tip = money(tip);
		double inseatSurcharge = num(venue, "inseat_order_surcharge"), surcharge;
		// The app's rule: the venue's in-seat surcharge, when it has one, else its order surcharge.
		if (inseatSurcharge > 0)
			surcharge = money(bool(venue, "inseat_surcharge_is_percentage") ? subtotal * inseatSurcharge / 100 : inseatSurcharge);
		else
			surcharge = money(num(venue, "order_surcharge"));
		double due = money(subtotal + surcharge + tip), creditUsed = 0;
		for (JsonElement c : arr(user, "credits"))
		{
			JsonObject credit = c.getAsJsonObject();
			if (creditUsed == 0 && str(credit, "venue_id").equals(str(venue, "id")) && num(credit, "balance") > 0)
			{
				creditUsed = money(Math.min(num(credit, "balance"), due));
				credit.addProperty("balance", money(num(credit, "balance") - creditUsed));
			}
		}
		JsonObject receipt = json("id", String.valueOf(++receipts), "friendly_id", "B" + (1000 + receipts),
				"name", str(card, "name"), "concession", concession.deepCopy(), "inseat", inseat,
				"wait_time", (int) num(concession, "wait_time"), "subtotal", subtotal, "surcharge", surcharge, "tip", tip,
				"credit_used", creditUsed, "total", money(due - creditUsed), "errors", new JsonArray());
		listIn(user, "receipts").add(receipt);
		return new Reply(201, receipt);
	}

	/** The chosen sides or toppings of an item, by id; an unknown id adds an error. */
	private static List<JsonObject> pick(JsonArray offered, JsonArray ids, String kind, String itemName, List<String> errors)
	{
		List<JsonObject> chosen = new ArrayList<>();
		for (JsonElement id : ids)
		{
			String wanted = id.isJsonPrimitive() ? id.getAsString() : id.toString();
			JsonObject found = byId(offered, wanted);
			if (found == null)
				errors.add(kind + " " + wanted + " is not available for " + itemName);
			else
				chosen.add(found);
		}
		return chosen;
	}

	// ---- JSON helpers ----

	private static Reply ok(JsonElement body)
	{
		return new Reply(200, body);
	}

	private static Reply error(int status, String message)
	{
		return new Reply(status, json("errors", List.of(message)));
	}

	/** A JSON object from key, value pairs; null values are left out. */
	private static JsonObject json(Object... pairs)
	{
		JsonObject out = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			if (pairs[i + 1] != null)
				out.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(pairs[i + 1]));
		return out;
	}

	private static JsonObject byId(JsonArray list, String id)
	{
		for (JsonElement e : list)
			if (e.isJsonObject() && !id.isEmpty() && str(e.getAsJsonObject(), "id").equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** One more than the largest numeric id in the list. */
	private static String nextId(JsonArray list)
	{
		double max = 0;
		for (JsonElement e : list)
			if (e.isJsonObject() && !Double.isNaN(parse(str(e.getAsJsonObject(), "id"))))
				max = Math.max(max, parse(str(e.getAsJsonObject(), "id")));
		return String.valueOf((long) max + 1);
	}

	private static String str(JsonObject o, String key)
	{
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || e.isJsonNull())
			return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** The number under the key: 0 when absent, NaN when not a number. */
	private static double num(JsonObject o, String key)
	{
		return str(o, key).isBlank() ? 0 : parse(str(o, key));
	}

	private static double parse(String s)
	{
		try
		{
			return Double.parseDouble(s.trim());
		}
		catch (RuntimeException e)
		{
			return Double.NaN;
		}
	}

	private static boolean bool(JsonObject o, String key)
	{
		return str(o, key).equalsIgnoreCase("true");
	}

	private static JsonObject obj(JsonObject o, String key)
	{
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static JsonArray arr(JsonObject o, String key)
	{
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	/** The array under the key, added first when absent, for changes that must stick. */
	private static JsonArray listIn(JsonObject o, String key)
	{
		if (!o.has(key) || !o.get(key).isJsonArray())
			o.add(key, new JsonArray());
		return o.getAsJsonArray(key);
	}

	private static String digits(String s)
	{
		return s.replaceAll("\\D", "");
	}

	private static double money(double value)
	{
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
