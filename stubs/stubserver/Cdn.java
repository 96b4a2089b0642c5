/*
 * Stands in for the app's CDN (sticker and what's-new manifests, sticker pack zips, store art),
 * the Foursquare venues API and Google reverse geocoding, inside StubServer. Images are small
 * generated PNGs; venues and places come from the small lists below.
 */
package stubserver;

import static stubserver.Json.o;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds what StubServer serves from fixed tables: every image URL it writes names a WxH size
 * under /img/, which image() turns back into a solid PNG of that size, packZip fills each pack's
 * zip with coloured PNGs, and venue answers are ordered and measured by the haversine distance().
 */
final class Cdn {
	/* id, name, cost, unlock_type, colour */
	private static final Object[][] PACKS = {
		{1, "Hearts", 0.0, "", 0xE0245E},
		{2, "Critters", 0.99, "", 0x2E9E44},
		{3, "Smiles", 0.0, "share.facebook", 0xF5B400},
		{4, "Kisses", 0.0, "", 0x8E44AD}};
	private static final int STICKERS = 8;
	/* id, name, parent id */
	private static final String[][] CATS = {
		{"4d4b7105d754a06374d81259", "Food", null},
		{"4bf58dd8d48988d1e0931735", "Coffee Shop", "4d4b7105d754a06374d81259"},
		{"4bf58dd8d48988d16a941735", "Bakery", "4d4b7105d754a06374d81259"},
		{"4bf58dd8d48988d1c4941735", "Restaurant", "4d4b7105d754a06374d81259"},
		{"4d4b7105d754a06376d81259", "Nightlife Spot", null},
		{"4bf58dd8d48988d116941735", "Bar", "4d4b7105d754a06376d81259"},
		{"4d4b7105d754a06378d81259", "Shop & Service", null},
		{"4bf58dd8d48988d1fa941735", "Farmers Market", "4d4b7105d754a06378d81259"},
		{"4d4b7105d754a06377d81259", "Outdoors & Recreation", null},
		{"4bf58dd8d48988d163941735", "Park", "4d4b7105d754a06377d81259"},
		{"4bf58dd8d48988d165941735", "Scenic Lookout", "4d4b7105d754a06377d81259"},
		{"4d4b7104d754a06370d81259", "Arts & Entertainment", null},
		{"4bf58dd8d48988d18f941735", "Art Museum", "4d4b7104d754a06370d81259"}};
	/* id, name, category id, lat, lng, address, city, state, country, phone */
	private static final String[][] VENUES = {
		{"v1", "Blue Door Coffee", "4bf58dd8d48988d1e0931735", "37.7763", "-122.4233", "315 Linden St", "San Francisco", "CA", "United States", "(415) 555-0101"},
		{"v2", "Mission Bakery", "4bf58dd8d48988d16a941735", "37.7614", "-122.4241", "600 Guerrero St", "San Francisco", "CA", "United States", "(415) 555-0102"},
		{"v3", "Market Street Grill", "4bf58dd8d48988d1c4941735", "37.7736", "-122.4216", "1658 Market St", "San Francisco", "CA", "United States", "(415) 555-0103"},
		{"v4", "Fort Mason Bar", "4bf58dd8d48988d116941735", "37.8066", "-122.4313", "2 Marina Blvd", "San Francisco", "CA", "United States", "(415) 555-0104"},
		{"v5", "Ferry Plaza Market", "4bf58dd8d48988d1fa941735", "37.7955", "-122.3937", "1 Ferry Building", "San Francisco", "CA", "United States", "(415) 555-0105"},
		{"v6", "Golden Gate Park", "4bf58dd8d48988d163941735", "37.7694", "-122.4862", "501 Stanyan St", "San Francisco", "CA", "United States", null},
		{"v7", "Twin Peaks", "4bf58dd8d48988d165941735", "37.7544", "-122.4477", "501 Twin Peaks Blvd", "San Francisco", "CA", "United States", null},
		{"v8", "Modern Art Museum", "4bf58dd8d48988d18f941735", "37.7857", "-122.4011", "151 3rd St", "San Francisco", "CA", "United States", "(415) 555-0108"},
		{"v9", "Canal Coffee", "4bf58dd8d48988d1e0931735", "52.3731", "4.8838", "Prinsengracht 100", "Amsterdam", "NH", "Netherlands", null},
		{"v10", "Thames Park", "4bf58dd8d48988d163941735", "51.5079", "-0.0877", "1 Riverside", "London", "ENG", "United Kingdom", null}};
	/* city, state, country name, country code, lat, lng */
	private static final String[][] PLACES = {
		{"San Francisco", "CA", "United States", "US", "37.7749", "-122.4194"},
		{"New York", "NY", "United States", "US", "40.7128", "-74.0060"},
		{"London", "ENG", "United Kingdom", "GB", "51.5074", "-0.1278"},
		{"Amsterdam", "NH", "Netherlands", "NL", "52.3676", "4.9041"},
		{"Berlin", "BE", "Germany", "DE", "52.5200", "13.4050"},
		{"Tokyo", "13", "Japan", "JP", "35.6762", "139.6503"}};

	private Cdn() {
	}

	static boolean isFreePack(String productId) {
		for (Object[] p : PACKS) {
			if (productId(p).equals(productId)) {
				return (Double) p[2] == 0 && "".equals(p[3]);
			}
		}
		return false;
	}

	/** The free pack each new account starts with unlocked. */
	static String starterPack() {
		return productId(PACKS[3]);
	}

	private static String productId(Object[] p) {
		return "com.mivefen.juliet.stickers.pack" + p[0];
	}

	private static String img(String base, String name, int w, int h) {
		return base + "/img/" + name + "_" + w + "x" + h + ".png";
	}

	private static Map<String, Object> pair(String base, String name, String k1, int s1, String k2, int s2) {
		return o(k1, img(base, name, s1, s1), k2, img(base, name, s2, s2));
	}

	static Map<String, Object> stickerManifest(String base, long addedTs) {
		List<Object> packs = new ArrayList<Object>();
		for (Object[] p : PACKS) {
			String n = "pack" + p[0];
			String zip = base + "/packs/" + p[0] + ".zip";
			List<Object> stickers = new ArrayList<Object>();
			for (int s = 1; s <= STICKERS; s++) {
				stickers.add("{\"id\":" + s + "}");
			}
			packs.add(o("id", p[0], "version", 1.0, "name", p[1], "description", o("en", p[1] + " stickers"),
				"author", "Juliet", "added_ts", addedTs, "product_id", productId(p), "featured", (Integer) p[0] == 1,
				"visible", true, "grid", Arrays.asList(4), "icon_url", pair(base, n + "_icon", "100_100", 100, "75_75", 75),
				"store_image_url", pair(base, n + "_store", "240_240", 240, "180_180", 180),
				"store_preview_url", pair(base, n + "_preview", "608", 608, "456", 456),
				"unlock_alert_image_url", pair(base, n + "_alert", "576_576_white", 576, "432_432_white", 432),
				"download_url", o("png", o("2x", zip, "1.5x", zip, "1x", zip)), "cost", p[2], "unlock_type", p[3],
				"stickers", stickers));
		}
		Map<String, Object> banner = o("jpg", o("2x", img(base, "banner", 640, 200), "1.5x", img(base, "banner", 480, 150)),
			"1x", img(base, "banner", 320, 100));
		return o("version", 1.0, "banners", Arrays.asList(banner), "packs", packs);
	}

	static Map<String, Object> whatsNew(String base, long ts) {
		return o("version", 1.0, "news", Arrays.asList(o("id", "local-1", "title", "Local server", "subtitle",
			"Stickers and news come from the local test server", "url", base + "/", "image_url", img(base, "news", 320, 160),
			"updated_ts", ts, "hidden", false)));
	}

	static byte[] packZip(int packId) throws IOException {
		Object[] pack = null;
		for (Object[] p : PACKS) {
			if ((Integer) p[0] == packId) {
				pack = p;
			}
		}
		if (pack == null) {
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bo);
		for (int s = 1; s <= STICKERS; s++) {
			z.putNextEntry(new ZipEntry(s + ".png"));
			z.write(png(128, 128, (Integer) pack[4] ^ (s * 0x1F1F1F & 0x7F7F7F)));
			z.closeEntry();
		}
		z.close();
		return bo.toByteArray();
	}

	/** A PNG for /img/&lt;name&gt;: the size is the last "WxH" in the name, the colour follows the name. */
	static byte[] image(String name) throws IOException {
		Matcher m = Pattern.compile("(\\d+)x(\\d+)").matcher(name);
		int w = 88, h = 88;
		while (m.find()) {
			w = Math.min(1024, Integer.parseInt(m.group(1)));
			h = Math.min(1024, Integer.parseInt(m.group(2)));
		}
		return png(Math.max(w, 1), Math.max(h, 1), name.replaceAll("\\d+x\\d+", "").hashCode() & 0xFFFFFF);
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream d = new DeflaterOutputStream(raw);
		byte[] row = new byte[1 + w * 3];
		for (int x = 0; x < w; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		for (int y = 0; y < h; y++) {
			d.write(row);
		}
		d.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(out);
		o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream ih = new ByteArrayOutputStream();
		DataOutputStream ihd = new DataOutputStream(ih);
		ihd.writeInt(w);
		ihd.writeInt(h);
		ihd.write(new byte[] {8, 2, 0, 0, 0});
		chunk(o, "IHDR", ih.toByteArray());
		chunk(o, "IDAT", raw.toByteArray());
		chunk(o, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
		o.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		o.write(t);
		o.write(data);
		CRC32 c = new CRC32();
		c.update(t);
		c.update(data);
		o.writeInt((int) c.getValue());
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String[] cat(String id) {
		for (String[] c : CATS) {
			if (c[0].equalsIgnoreCase(id)) {
				return c;
			}
		}
		return null;
	}

	private static boolean inCategory(String[] v, String catId) {
		return v[2].equalsIgnoreCase(catId) || catId.equalsIgnoreCase(cat(v[2])[2]);
	}

	private static Map<String, Object> category(String base, String[] c, boolean primary) {
		List<Object> subs = new ArrayList<Object>();
		for (String[] s : CATS) {
			if (!primary && c[0].equals(s[2])) {
				subs.add(category(base, s, false));
			}
		}
		// pluralName just appends an s, giving Shop & Services, where Foursquare sends proper
		// plurals such as Shops & Services.
		return o("id", c[0], "name", c[1], "pluralName", c[1] + "s", "shortName", c[1], "icon",
			o("prefix", base + "/img/cat_" + c[0] + "_", "suffix", ".png"), "primary", primary ? Boolean.TRUE : null,
			"categories", primary ? null : subs);
	}

	private static Map<String, Object> venue(String base, String[] v, double lat, double lng) {
		double vl = Double.parseDouble(v[3]), vg = Double.parseDouble(v[4]);
		List<Object> photos = new ArrayList<Object>();
		for (int k = 1; k <= 2; k++) {
			photos.add(o("id", v[0] + "p" + k, "prefix", base + "/img/" + v[0] + "_photo" + k + "_", "suffix", ".png"));
		}
		return o("id", v[0], "name", v[1], "contact", o("formattedPhone", v[9]), "location", o("address", v[5], "lat", vl,
			"lng", vg, "distance", Math.round(distance(lat, lng, vl, vg)), "city", v[6], "state", v[7], "country", v[8]),
			"categories", Arrays.asList(category(base, cat(v[2]), true)), "rating", 7.5 + (v[0].hashCode() & 3) * 0.5,
			"canonicalUrl", base + "/venue/" + v[0], "tips", o("count", 2), "price", o("tier", 2),
			"photos", o("count", 2, "groups", Arrays.asList(o("type", "venue", "items", photos))));
	}

	private static Map<String, Object> ok(Object response) {
		return o("meta", o("code", 200), "response", response);
	}

	/** Answers a Foursquare v2 path below /v2/venues; null for an unknown venue. */
	static Map<String, Object> foursquare(String base, String path, Map<String, String> q) {
		// Without ll the answers centre on San Francisco, whereas Foursquare's search rejects a
		// request that lacks both ll and near.
		String[] ll = q.containsKey("ll") ? q.get("ll").split(",") : new String[] {"37.7749", "-122.4194"};
		final double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
		String rest = path.substring("/v2/venues".length());
		if (rest.equals("/categories")) {
			List<Object> top = new ArrayList<Object>();
			for (String[] c : CATS) {
				if (c[2] == null) {
					top.add(category(base, c, false));
				}
			}
			return ok(o("categories", top));
		} else if (rest.equals("/search") || rest.equals("/explore")) {
			// Only query, categoryId, section, ll and limit are read, so parameters Foursquare
			// honours, such as radius, change nothing here.
			String query = q.containsKey("query") ? q.get("query").toLowerCase() : "";
			String catId = q.get("categoryId");
			String section = q.get("section");
			List<String[]> found = new ArrayList<String[]>();
			for (String[] v : VENUES) {
				String[] c = cat(v[2]);
				boolean match = (query.length() == 0 || query.equals("null") || v[1].toLowerCase().contains(query)
					|| c[1].toLowerCase().contains(query)) && (catId == null || catId.length() == 0 || catId.equals("null")
					|| inCategory(v, catId)) && sectionMatches(v, section);
				if (match) {
					found.add(v);
				}
			}
			found.sort(Comparator.comparingDouble(v -> distance(lat, lng, Double.parseDouble(v[3]), Double.parseDouble(v[4]))));
			int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 15;
			List<Object> venues = new ArrayList<Object>(), items = new ArrayList<Object>();
			for (String[] v : found.subList(0, Math.min(limit, found.size()))) {
				venues.add(venue(base, v, lat, lng));
				items.add(o("venue", venues.get(venues.size() - 1)));
			}
			return rest.equals("/search") ? ok(o("venues", venues))
				: ok(o("groups", Arrays.asList(o("type", "Recommended Places", "name", "recommended", "items", items))));
		}
		String[] parts = rest.split("/");
		for (String[] v : VENUES) {
			if (parts.length >= 2 && v[0].equals(parts[1])) {
				if (parts.length == 2) {
					return ok(o("venue", venue(base, v, lat, lng)));
				}
				List<Object> items = new ArrayList<Object>();
				for (int k = 1; k <= 2; k++) {
					Map<String, Object> user = o("id", "u" + k, "firstName", k == 1 ? "Alex" : "Sam", "lastName", "Local",
						"photo", o("prefix", base + "/img/user" + k + "_", "suffix", ".png"));
					// Any third path word other than photos gets the two canned tips, filed under
					// that word, whereas Foursquare answers only the venue aspects it defines.
					items.add(parts[2].equals("photos")
						? o("id", v[0] + "p" + k, "prefix", base + "/img/" + v[0] + "_photo" + k + "_", "suffix", ".png", "user", user)
						: o("id", v[0] + "t" + k, "createdAt", 1700000000L + k * 86400, "text",
							k == 1 ? "Lovely spot at " + v[1] + "." : "Worth a visit.", "user", user));
				}
				return ok(o(parts[2], o("count", items.size(), "items", items)));
			}
		}
		return null;
	}

	private static boolean sectionMatches(String[] v, String section) {
		if (section == null || section.length() == 0 || section.equals("topPicks") || section.equals("trending")) {
			return true;
		}
		String[] map = {"food", "4d4b7105d754a06374d81259", "drinks", "4d4b7105d754a06376d81259", "coffee",
			"4bf58dd8d48988d1e0931735", "shops", "4d4b7105d754a06378d81259", "sights", "4bf58dd8d48988d165941735",
			"arts", "4d4b7104d754a06370d81259", "outdoors", "4d4b7105d754a06377d81259"};
		for (int k = 0; k < map.length; k += 2) {
			if (map[k].equals(section)) {
				return inCategory(v, map[k + 1]) || (section.equals("sights") && inCategory(v, "4d4b7104d754a06370d81259"));
			}
		}
		return true;
	}

	/** Google geocode JSON for the nearest known place. */
	static Map<String, Object> geocode(String latlng) {
		// Real reverse geocoding returns the address at the point, often as several results with
		// their own geometry; here there is one result, for the nearest of six cities, carrying
		// back the queried coordinates.
		String[] ll = latlng.split(",");
		double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]);
		String[] best = PLACES[0];
		for (String[] p : PLACES) {
			if (distance(lat, lng, Double.parseDouble(p[4]), Double.parseDouble(p[5]))
				< distance(lat, lng, Double.parseDouble(best[4]), Double.parseDouble(best[5]))) {
				best = p;
			}
		}
		List<Object> comps = Arrays.asList(o("long_name", best[0], "short_name", best[0], "types", Arrays.asList("locality", "political")),
			o("long_name", best[1], "short_name", best[1], "types", Arrays.asList("administrative_area_level_1", "political")),
			o("long_name", best[2], "short_name", best[3], "types", Arrays.asList("country", "political")));
		return o("status", "OK", "results", Arrays.asList(o("formatted_address", best[0] + ", " + best[1] + ", " + best[2],
			"address_components", comps, "geometry", o("location", o("lat", lat, "lng", lng)))));
	}
}
