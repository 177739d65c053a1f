#!/usr/bin/env python3
"""Stand-in for the tracker server that the app talks to, for runs on this machine only.

It listens on loopback and keeps its state in memory. Every call is a GET of /api/user/ping with
the call's name and parameters in the query, as the app sends them. The walks come from walks.json
beside this file. Run: python3 stubs/tracker_server.py [port]   (default 8765)
"""
import json
import math
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, urlparse

WALKS = json.loads((Path(__file__).parent / "walks.json").read_text())
users = {}  # device_id -> registered name
pings = {}  # device_id -> the device's last ping
lock = threading.Lock()


def miles(points):
    """Length of the route through the points, in miles."""
    metres = 0.0
    for a, b in zip(points, points[1:]):
        lat1, lat2 = math.radians(a["latitude"]), math.radians(b["latitude"])
        dlat, dlon = lat2 - lat1, math.radians(b["longitude"] - a["longitude"])
        h = math.sin(dlat / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin(dlon / 2) ** 2
        metres += 2 * 6371000 * math.asin(math.sqrt(h))
    return round(metres * 0.000621371, 2)


def register(q):
    name, device = q.get("user_name", "").strip(), q.get("device_id", "")
    if not name:
        return 400, {"error": "Please enter a name"}
    taken = {n for d, n in users.items() if d != device}
    final, n = name, 2
    while final in taken:
        final, n = f"{name} {n}", n + 1
    users[device] = final
    return 200, {"registered_name": final}


def check_registration(q):
    device = q.get("device_id", "")
    return 200, {"registered": device in users, "name": users.get(device, "")}


def ping(q):
    try:
        latitude, longitude = float(q["latitude"]), float(q["longitude"])
    except (KeyError, ValueError):
        return 400, {"error": "latitude and longitude are needed"}
    pings[q.get("device_id", "")] = {
        "device_id": q.get("device_id", ""), "user_name": q.get("user_name", ""),
        "group_code": q.get("group_code", "public"), "latitude": latitude, "longitude": longitude,
        "last_seen": int(time.time() * 1000),
    }
    return 200, {"status": "ok"}


def get_walks(q):
    return 200, [{"id": w["id"], "name": w["name"], "distance": miles(w["points"])} for w in WALKS]


def get_walk(q):
    for walk in WALKS:
        if str(walk["id"]) == q.get("walk_id"):
            return 200, {"points": walk["points"], "features": walk["features"]}
    return 404, {"error": "No such walk"}


def get_participants(q):
    group = q.get("group_code", "public")
    return 200, [p for p in pings.values() if p["group_code"] == group]


CALLS = {f.__name__: f for f in (register, check_registration, ping, get_walks, get_walk, get_participants)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        q = {k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()}
        call = CALLS.get(q.get("call"))
        with lock:
            status, body = call(q) if call else (404, {"error": "Unknown call"})
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"tracker stand-in on http://127.0.0.1:{port}/api/user/ping", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
