#!/usr/bin/env python3
"""Stand-in for the app's sync server, which can't be had here.

It answers GET /api/tenants, as the widget sync calls it, for one account's bearer token, from a
data file of followed children and their readings (minutes ago, mg/dL), taken relative to the
moment it starts. A missing or wrong token answers 401, another path 404.

    python3 stubs/sync_server.py PORT TOKEN [DATA_FILE]

It listens on 127.0.0.1 only; DATA_FILE defaults to children.json beside this file.
"""
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ARROWS = {"DoubleUp": "⇈", "SingleUp": "↑", "FortyFiveUp": "↗", "Flat": "→",
          "FortyFiveDown": "↘", "SingleDown": "↓", "DoubleDown": "⇊"}


def direction(change, minutes):
    """The CGM direction name for a change of `change` mg/dL over `minutes` minutes."""
    rate = abs(change) / max(minutes, 1)
    if rate < 1:
        return "Flat"
    step = "FortyFive" if rate < 2 else "Single" if rate <= 3 else "Double"
    return step + ("Up" if change > 0 else "Down")


def tenant(child, started_ms):
    readings = sorted(child["readings"], key=lambda r: r[0])  # newest (fewest minutes ago) first
    newest_min, newest = readings[0]
    delta, name = "", "Flat"
    if len(readings) > 1:
        before_min, before = readings[1]
        delta = "%+d" % (newest - before)
        name = direction(newest - before, before_min - newest_min)
    ts = started_ms - newest_min * 60_000
    in_range = sum(1 for _, v in readings if 70 <= v <= 180)
    return {
        "id": child["id"],
        "childName": child["name"],
        "lastGlucose": str(newest),
        "delta": delta,
        "direction": name,
        "trend": ARROWS[name],
        "tir": str(round(100 * in_range / len(readings))),
        "phoneBattery": str(child.get("phoneBattery", "")),
        "lastSyncTime": time.strftime("%H:%M:%S", time.localtime(ts / 1000)),
        "lastSyncTimestamp": ts,
    }


def serve(port, token, children):
    started_ms = int(time.time() * 1000)

    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path.split("?")[0] != "/api/tenants":
                return self.answer(404, {"error": "not found"})
            if self.headers.get("Authorization") != "Bearer " + token:
                return self.answer(401, {"error": "unauthorized"})
            self.answer(200, [tenant(c, started_ms) for c in children])

        def answer(self, code, body):
            data = json.dumps(body, ensure_ascii=False).encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("sync stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    if len(sys.argv) < 3:
        sys.exit(__doc__)
    path = sys.argv[3] if len(sys.argv) > 3 else os.path.join(os.path.dirname(__file__), "children.json")
    with open(path, encoding="utf-8") as f:
        serve(int(sys.argv[1]), sys.argv[2], json.load(f)["children"])
