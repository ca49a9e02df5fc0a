#!/usr/bin/env python3
"""Writes the API server stand-in's data files from the tables below, so that paths, stop indices,
lengths and the stops' route lists stay consistent: cities.json, cities.version and, per city data
version, <url>/<version>/routes.json, stops.json and city.json, and per city <url>/vehicles.json.
Run: python3 generate.py"""
import json
import math
import os

API_URL = "http://127.0.0.1:8765/"
CITIES_VERSION = 1700100000

CITIES = [
    dict(id=7, name="Mariupol", url="mariupol", region="Donetsk region", logo="mariupol.png",
         color_start="#1565C0", color_end="#FFC107", routes="1,2,3", availability="1,1,2,3",
         radius=15000, lat=47.0971, lng=37.5434, zoom=12.5),
    dict(id=2, name="Zaporizhzhia", url="zaporizhzhia", region="Zaporizhzhia region",
         logo="zaporizhzhia.png", color_start="#2E7D32", color_end="#CDDC39", routes="201,202",
         availability="1,1,2", radius=20000, lat=47.8388, lng=35.1396, zoom=12),
]

# stop id: (name, lat, lng)
MARIUPOL_STOPS = {
    101: ("Drama Theatre", 47.09583, 37.54331), 102: ("Kuindzhi Square", 47.09852, 37.55102),
    103: ("Myru Avenue", 47.10121, 37.55897), 104: ("Central Market", 47.10384, 37.56719),
    105: ("Kalmius Bridge", 47.10632, 37.57604), 106: ("Livoberezhnyi", 47.10893, 37.59851),
    107: ("Railway Station", 47.08702, 37.53516), 108: ("Seaside Park", 47.09101, 37.53902),
    109: ("Cheremushky", 47.12004, 37.54503), 110: ("Metalurhiv Avenue", 47.11203, 37.54412),
    111: ("Budivelnykiv Avenue", 47.10502, 37.54388), 112: ("Azovstal", 47.10001, 37.61502),
    113: ("Illich Plant", 47.12703, 37.59497), 114: ("Skhidnyi", 47.11498, 37.63502),
    115: ("Zhovtnevyi", 47.13002, 37.56004), 116: ("Pivnichnyi", 47.14004, 37.53497),
    117: ("Sea Port", 47.08003, 37.50502),
}
# stops that have no tracker id in the departures feed (their arrivals are computed by the app)
NO_TRACKER = {117}
# the second data version adds stop 120 (route 2 now starts there) and drops stop 114 (route 6 goes)
MARIUPOL_STOPS_V2 = {**MARIUPOL_STOPS, 120: ("Mashynobudivnykiv", 47.12703, 37.54598)}
del MARIUPOL_STOPS_V2[114]

# route id: (type, name, price, forward stop ids; a loop (one direction) when it ends at its start)
MARIUPOL_ROUTES = {
    1: (1, "1", 12, [107, 108, 101, 102, 103, 104, 105, 106]),
    2: (2, "2", 8, [109, 110, 111, 101, 102, 103]),
    3: (3, "3", 8, [115, 113, 104, 105, 112]),
    4: (1, "4", 12, [116, 109, 110, 111, 101, 108, 107, 117]),
    5: (2, "5", 8, [103, 104, 113, 115]),
    6: (1, "6\u0430", 12, [106, 114, 112]),  # Cyrillic letter, as the app's mapping of the feed's names expects
}
# the data bundled with the app (data/mariupol) has only the home city's default routes 1, 2 and 3
MARIUPOL_ROUTES_BUNDLED = {i: MARIUPOL_ROUTES[i] for i in (1, 2, 3)}
MARIUPOL_STOPS_BUNDLED = {i: MARIUPOL_STOPS[i] for r in MARIUPOL_ROUTES_BUNDLED.values() for i in r[3]}
MARIUPOL_ROUTES_V2 = {**MARIUPOL_ROUTES, 2: (2, "2", 8, [120, 109, 110, 111, 101, 102, 103])}
del MARIUPOL_ROUTES_V2[6]
MARIUPOL_DISABLED_V2 = {5}

ZAPORIZHZHIA_STOPS = {
    2001: ("Zaporizhzhia-1 Station", 47.81723, 35.18381), 2002: ("Avtozavod", 47.82401, 35.17002),
    2003: ("Pershotravnevyi Market", 47.83102, 35.15603), 2004: ("Sobornyi Avenue", 47.83881, 35.13962),
    2005: ("Department Store", 47.84602, 35.12503), 2006: ("Metalurhiv Avenue", 47.85303, 35.11104),
    2007: ("Dnipro HES", 47.86952, 35.08741), 2008: ("Khortytsia Island", 47.84603, 35.08702),
    2009: ("Pravyi Bereh", 47.85202, 35.06003), 2010: ("Kosmichnyi", 47.87501, 35.14502),
    2011: ("Shevchenkivskyi", 47.86002, 35.16003), 2012: ("Pivdennyi", 47.79003, 35.19004),
    2013: ("Central Market", 47.83302, 35.15204),
}
ZAPORIZHZHIA_ROUTES = {
    201: (1, "1", 15, [2001, 2002, 2013, 2004, 2005, 2006, 2007]),
    202: (2, "2", 10, [2012, 2001, 2002, 2003, 2004, 2005]),
    203: (3, "3", 10, [2010, 2011, 2004, 2013, 2003]),
    204: (1, "24", 15, [2007, 2008, 2009]),
    205: (1, "50", 15, [2004, 2005, 2011, 2010, 2006, 2004]),
}

# route id: vehicles on it, each with id, plates (sn), low floor (lf), speed in km/h (s), start offset
# in metres along the route's path, schedule (g), delay in minutes (td) and, for one that stopped
# reporting, lag: seconds since its last report beyond the usual period
VEHICLES = {
    "mariupol": {
        1: [dict(id=1101, sn="AH1001AA", lf=True, s=24, offset=0, g="1/1", td=0),
            dict(id=1102, sn="AH1002AA", lf=False, s=18, offset=3500, g="1/2", td=2),
            dict(id=1103, sn="AH1003AA", lf=True, s=30, offset=7000, g="1/3", td=-1)],
        2: [dict(id=1201, sn="AH2001AA", lf=False, s=20, offset=500, g="2/1", td=1),
            dict(id=1202, sn="AH2002AA", lf=True, s=22, offset=4000, g="2/2", td=0)],
        3: [dict(id=1301, sn="AH3001AA", lf=False, s=15, offset=1000, g="3/1", td=5, lag=60)],
        4: [dict(id=1401, sn="AH4001AA", lf=True, s=26, offset=2000, g="4/1", td=0),
            dict(id=1402, sn="AH4002AA", lf=False, s=0, offset=6000, g="4/2", td=-3)],
    },
    "zaporizhzhia": {
        201: [dict(id=2101, sn="AP1001AA", lf=True, s=25, offset=0, g="1/1", td=0),
              dict(id=2102, sn="AP1002AA", lf=False, s=19, offset=5000, g="1/2", td=1)],
        202: [dict(id=2201, sn="AP2001AA", lf=True, s=21, offset=1500, g="2/1", td=0)],
        205: [dict(id=2501, sn="AP5001AA", lf=False, s=23, offset=800, g="50/1", td=2)],
    },
}

VERSIONS = {  # url: [(version, stops, routes, disabled route ids)], the last one is current
    "mariupol": [(1627900000, MARIUPOL_STOPS_BUNDLED, MARIUPOL_ROUTES_BUNDLED, set()),
                 (1700000000, MARIUPOL_STOPS, MARIUPOL_ROUTES, set()),
                 (1700100000, MARIUPOL_STOPS_V2, MARIUPOL_ROUTES_V2, MARIUPOL_DISABLED_V2)],
    "zaporizhzhia": [(1700000000, ZAPORIZHZHIA_STOPS, ZAPORIZHZHIA_ROUTES, set())],
}


def distance(a, b):
    """Metres between two (lat, lng) points on a sphere of the Earth's mean radius."""
    lat1, lng1, lat2, lng2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 2 * 6371009 * math.asin(math.sqrt(h))


def bend(a, b, side):
    """A point between two stops, a little off the straight line, as a street bends."""
    return ((a[0] + b[0]) / 2 - side * (b[1] - a[1]) * 0.12, (a[1] + b[1]) / 2 + side * (b[0] - a[0]) * 0.12)


def route_json(route_id, route, stops, disabled):
    """The forward leg runs from point 0 to the midpoint, the backward leg from there back round to
    point 0; each stop is keyed to the path point it stands at, and the stop that ends the loop to
    the last point, whose segment closes the loop."""
    vehicle_type, name, price, ids = route
    loop = ids[0] == ids[-1]
    position = {i: stops[i][1:] for i in ids}
    points, forward, backward = [], [], []
    around = ids[:-1] if loop else ids
    for i, stop_id in enumerate(around):
        forward.append((stop_id, len(points)))
        points.append(position[stop_id])
        if loop or i + 1 < len(around):
            points.append(bend(position[stop_id], position[around[(i + 1) % len(around)]], 1))
    if loop:
        forward.append((ids[0], len(points) - 1))
        midpoint = len(points)
    else:
        midpoint = len(points) - 1
        back = ids[::-1]
        backward.append((back[0], midpoint))
        for i in range(1, len(back)):
            points.append(bend(position[back[i - 1]], position[back[i]], 1))
            if i + 1 < len(back):
                backward.append((back[i], len(points)))
                points.append(position[back[i]])
        backward.append((ids[0], len(points) - 1))
    segments = [distance(points[i], points[(i + 1) % len(points)]) for i in range(len(points))]
    return {
        "id": route_id, "tracker_id": route_id, "name": name,
        "name_numeric": int("".join(c for c in name if c.isdigit())), "type": vehicle_type,
        "price": price, "price_min": 0, "interval_min": 6, "interval_max": 15, "midpoint": midpoint,
        "points": ";".join(f"{lat:.5f},{lng:.5f}" for lat, lng in points),
        "stops_forward": ",".join(f"{s}:{x}" for s, x in forward),
        "stops_backward": ",".join(f"{s}:{x}" for s, x in backward),
        "length_forward": round(sum(segments[:midpoint])), "length_backward": round(sum(segments[midpoint:])),
        "work_start": "05:30", "work_end": "22:30",
        "description": f"{stops[ids[0]][0]} - {stops[around[-1] if not loop else around[len(around) // 2]][0]}",
        "avg_speed": 18.5, "disabled": 1 if route_id in disabled else 0, "note": "", "zone": "",
    }


def city_json(city, version):
    return dict(id=city["id"], db_version=version, name=city["name"], url=city["url"],
                region=city["region"], api_url=API_URL, logo=city["logo"],
                color_start=city["color_start"], color_end=city["color_end"], broadcast_message="",
                routes=city["routes"], availability=city["availability"], radius=city["radius"],
                likes_interval=7, quality=150, display=1, lat=city["lat"], lng=city["lng"],
                zoom=city["zoom"])


def write(path, data):
    os.makedirs(os.path.dirname(path) or ".", exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        json.dump(data, f, ensure_ascii=False, indent=1)
        f.write("\n")


def main():
    os.chdir(os.path.dirname(os.path.abspath(__file__)))
    listed = []
    for city in CITIES:
        for version, stops, routes, disabled in VERSIONS[city["url"]]:
            route_list = [route_json(i, r, stops, disabled) for i, r in sorted(routes.items())]
            stop_list = [{"id": i, "tracker_id": "" if i in NO_TRACKER else str(i), "name": name, "lat": lat, "lng": lng,
                          "routes": ",".join(str(r) for r in sorted(routes) if i in routes[r][3])}
                         for i, (name, lat, lng) in sorted(stops.items())]
            folder = f"{city['url']}/{version}"
            write(f"{folder}/routes.json", route_list)
            write(f"{folder}/stops.json", stop_list)
            write(f"{folder}/city.json", city_json(city, version))
        listed.append(city_json(city, VERSIONS[city["url"]][-1][0]))
        write(f"{city['url']}/vehicles.json", {str(r): v for r, v in VEHICLES[city["url"]].items()})
    write("cities.json", listed)
    with open("cities.version", "w") as f:
        f.write(f"{CITIES_VERSION}\n")


if __name__ == "__main__":
    main()
