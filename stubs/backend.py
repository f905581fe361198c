#!/usr/bin/env python3
"""Replacement backend for the SDK (a stand-in for the real services, which are not reachable here).

One HTTP server, bound to 127.0.0.1 on the port given on the command line, answering the SDK's calls
from the project data files in stubs/data/projects/<projectId>.json:

  GET  /globalconfig/<projectId>  global config: this server's rules, notification and config URLs
  POST /rules                     rules request -> the project's ruleset, paged around the device
  POST /                          lifecycle, entry and exit notifications: accepted, printed as JSON lines
  POST /v2/tempo/                 Tempo events: printed; an update is answered with its ETA
  GET  /config/<projectId>        the project's remote config

A project id without a data file gets 404 everywhere. Usage: python3 stubs/backend.py PORT [DATA_DIR]
"""
import json
import math
import os
import sys
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "projects")
EARTH_RADIUS_M = 6371000.0
COMPASS = ["N", "NE", "E", "SE", "S", "SW", "W", "NW"]


def load_project(project_id):
    """The project's data, or None when the id is not a UUID or has no data file."""
    try:
        project_id = str(uuid.UUID(str(project_id)))
    except ValueError:
        return None
    path = os.path.join(DATA_DIR, project_id + ".json")
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def distance_m(lat1, lon1, lat2, lon2):
    """Great-circle distance in metres (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp, dl = p2 - p1, math.radians(lon2 - lon1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * EARTH_RADIUS_M * math.asin(min(1.0, math.sqrt(a)))


def bearing_deg(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dl = math.radians(lon2 - lon1)
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return (math.degrees(math.atan2(y, x)) + 360.0) % 360.0


def fence_distance_m(geometry, lat, lon):
    """Distance from a position to a fence, near enough for paging: to a circle's edge, or to the
    nearest vertex or corner of the other shapes."""
    kind = geometry["geometryType"]
    if kind == "circle":
        c = geometry["center"]
        return max(0.0, distance_m(lat, lon, c["latitude"], c["longitude"]) - geometry["radius"])
    if kind == "boundingBox":
        points = [geometry["northEast"], geometry["southWest"]]
    elif kind == "point":
        points = [geometry]
    else:
        points = geometry["vertices"]
    return min(distance_m(lat, lon, p["latitude"], p["longitude"]) for p in points)


def rfc3339(moment):
    return moment.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (moment.microsecond // 1000)


def build_rules(project_id, project, request):
    """The ruleset for a rules request: one rule per fence of each zone within the page (a circle of
    the project's page radius around the device), nearest fences first, at most as many as asked."""
    position = request["currentDevicePosition"]
    lat, lon = position["latitude"], position["longitude"]
    settings = project["rules"]
    page_radius = settings["pageRadiusMeters"]
    limit = request.get("maxNumberOfFencesToReturn") or 500
    candidates = []
    for zone in project["zones"]:
        for fence in zone["fences"]:
            d = fence_distance_m(fence["geometry"], lat, lon)
            if d <= page_radius:
                candidates.append((d, zone, fence))
    candidates.sort(key=lambda item: item[0])
    rules = []
    for _, zone, fence in candidates[:limit]:
        actions = [
            {
                "actionType": "zoneCheckInOut",
                "checkOut": zone["checkOut"],
                "notifyApplication": zone["notifyApplication"],
                "suppressionSeconds": float(zone["suppressionSeconds"]),
                "zoneId": zone["id"],
                "zoneName": zone["name"],
                "zoneDescription": zone["description"],
            },
            {"actionType": "applicationNotification", "customData": zone.get("customData", {})},
        ]
        rule = {
            "name": zone["name"] + " / " + fence["name"],
            "actions": actions,
            "filter": {
                "filterType": "fence",
                "id": str(uuid.uuid5(uuid.UUID(fence["id"]), "fenceFilter")),
                "name": fence["name"],
                "fence": {
                    "id": fence["id"],
                    "name": fence["name"],
                    "description": zone["description"],
                    "applicationId": project_id,
                    "geometry": fence["geometry"],
                },
            },
        }
        if "destination" in zone:
            rule["destination"] = zone["destination"]
        rules.append(rule)
    now = datetime.now(timezone.utc)
    version = request.get("version")
    return {
        "rulesSet": {
            "id": str(uuid.uuid4()),
            "creationTime": rfc3339(now),
            "validDateRange": {"start": rfc3339(now), "interval": float(settings["validSeconds"])},
            "validArea": {
                "geometryType": "circle",
                "center": {"latitude": lat, "longitude": lon},
                "radius": float(page_radius),
            },
            "rules": rules,
        },
        "version": version if isinstance(version, dict) else {"major": 1, "minor": 0, "build": 0},
    }


def find_destination(project, destination_id):
    for zone in project["zones"]:
        destination = zone.get("destination")
        if destination and destination["destinationId"] == destination_id:
            return destination
    return None


def tempo_answer(project, notification):
    """(status, body) for a Tempo notification: for an update, the ETA from its last location to the
    destination at the fix's speed, or the project's default speed when the fix has none."""
    settings = project.get("tempo", {})
    if not settings.get("enabled", False):
        return 403, {"error": "Tempo not enabled for this project"}
    updates = [e for e in notification.get("triggerEvents", []) if e.get("eventType") == "tempoUpdate"]
    if not updates:
        return 200, {}
    update = updates[-1]
    destination = find_destination(project, update.get("destinationId"))
    if destination is None:
        return 404, {"error": "Unknown destination id"}
    locations = update.get("locations") or []
    if not locations:
        return 400, {"error": "Tempo update without a location"}
    last = locations[-1]
    target = destination["location"]
    metres = distance_m(last["latitude"], last["longitude"], target["latitude"], target["longitude"])
    speed = last.get("speed")
    if not isinstance(speed, (int, float)) or speed < 0.5:
        speed = settings.get("defaultSpeedMetersPerSecond", 1.4)
    direction = COMPASS[int((bearing_deg(last["latitude"], last["longitude"], target["latitude"], target["longitude"]) + 22.5) // 45) % 8]
    return 200, {
        "triggerChainId": notification.get("triggerChainId"),
        "eta": int(round(metres / speed)),
        "etaDirection": direction,
        "destination": destination,
    }


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def base_url(self):
        return "http://%s/" % (self.headers.get("Host") or "%s:%d" % self.server.server_address)

    def send_json(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(length).decode("utf-8") or "null")

    def do_GET(self):
        parts = [p for p in self.path.split("?")[0].split("/") if p]
        if len(parts) == 2 and parts[0] in ("globalconfig", "config"):
            project = load_project(parts[1])
            if project is None:
                return self.send_json(404, {"error": "Unknown project id"})
            if parts[0] == "config":
                return self.send_json(200, project["remoteConfig"])
            base = self.base_url()
            return self.send_json(200, {"pointApiUrl": base + "rules", "notificationUrl": base, "sdkConfigUrl": base})
        self.send_json(404, {"error": "Not found"})

    def do_POST(self):
        path = self.path.split("?")[0]
        try:
            body = self.read_json()
        except ValueError:
            return self.send_json(400, {"error": "Body is not JSON"})
        if not isinstance(body, dict):
            return self.send_json(400, {"error": "Body is not a JSON object"})
        if path == "/rules":
            project_id = (body.get("credentials") or {}).get("apiKey")
            project = load_project(project_id)
            if project is None:
                return self.send_json(404, {"error": "Unknown project id"})
            if not isinstance(body.get("currentDevicePosition"), dict):
                return self.send_json(400, {"error": "No currentDevicePosition"})
            return self.send_json(200, build_rules(str(uuid.UUID(project_id)), project, body))
        if path in ("/", "/v2/tempo/", "/v2/tempo"):
            print(json.dumps(body, separators=(",", ":")), flush=True)
            project = load_project(body.get("projectId"))
            if project is None:
                return self.send_json(404, {"error": "Unknown project id"})
            if path == "/":
                return self.send_json(200, {})
            return self.send_json(*tempo_answer(project, body))
        self.send_json(404, {"error": "Not found"})

    def log_message(self, fmt, *args):
        # Request lines go to stderr; stdout carries only the received notifications.
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    global DATA_DIR
    if len(sys.argv) < 2:
        sys.exit("usage: backend.py PORT [DATA_DIR]")
    if len(sys.argv) > 2:
        DATA_DIR = sys.argv[2]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    sys.stderr.write("backend on http://127.0.0.1:%d/ with projects in %s\n" % (server.server_address[1], DATA_DIR))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
