#!/usr/bin/env python3
"""Stand-in for the channel API server that the app talks to, and for its streams; the real
server is not part of this project. It serves /api/ in the app's ApiResponse envelope from
data.json beside it: all data grouped by category, categories, channels of one category, app
settings, and broken-stream reports, which it keeps and prints. Each channel's stream is a PCM
WAV tone made here, /streams/<id>.wav; a channel with no tone_hz has no stream and gets 404.
Listens on 127.0.0.1, port STUB_PORT (default 8093)."""
import functools
import json
import math
import os
import struct
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(os.environ.get("STUB_PORT", "8093"))
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
RATE = 8000
reports = []


@functools.lru_cache(maxsize=None)
def wav(tone_hz, seconds):
    """16-bit mono PCM: needs no decoder on the player's side."""
    samples = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * tone_hz * i / RATE)))
                       for i in range(RATE * seconds))
    header = struct.pack("<4sI4s4sIHHIIHH4sI", b"RIFF", 36 + len(samples), b"WAVE", b"fmt ", 16,
                         1, 1, RATE, RATE * 2, 2, 16, b"data", len(samples))
    return header + samples


class Handler(BaseHTTPRequestHandler):
    def channel(self, channel):
        url = "http://%s/streams/%d.wav" % (self.headers["Host"], channel["id"])
        return {"id": channel["id"], "name": channel["name"], "stream_url": url}

    def channels_of(self, category_id):
        return [self.channel(c) for c in DATA["channels"] if c["category_id"] == category_id]

    def send(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, data, status="success", code=200):
        envelope = {"status": status, "app_settings": DATA["app_settings"], "data": data,
                    "timestamp": int(time.time())}
        self.send(code, json.dumps(envelope).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path == "/api/get_all_data.php":
            self.answer([{"category_id": c["id"], "category_name": c["name"], "channels": self.channels_of(c["id"])}
                         for c in DATA["categories"]])
        elif url.path == "/api/get_categories.php":
            self.answer(DATA["categories"])
        elif url.path == "/api/get_channels.php":
            try:
                self.answer(self.channels_of(int(query["category_id"][0])))
            except (KeyError, ValueError):
                self.answer(None, "error", 400)
        elif url.path == "/api/get_app_settings.php":
            self.answer(DATA["app_settings"])
        elif url.path.startswith("/streams/") and url.path.endswith(".wav"):
            found = [c for c in DATA["channels"] if "/streams/%s.wav" % c["id"] == url.path and c["tone_hz"]]
            if found:
                self.send(200, wav(found[0]["tone_hz"], DATA["stream_seconds"]), "audio/wav")
            else:
                self.send(404, b"no such stream", "text/plain")
        else:
            self.send(404, b"not found", "text/plain")

    def do_POST(self):
        if urlsplit(self.path).path != "/api/report_broken_stream.php":
            return self.send(404, b"not found", "text/plain")
        try:
            report = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
            reports.append(report)
        except ValueError:
            return self.answer(None, "error", 400)
        print("broken stream report #%d: channel %s: %s" % (len(reports), report.get("channel_id"), report.get("error")),
              flush=True)
        self.answer("Report received")


if __name__ == "__main__":
    print("channel API stand-in on http://127.0.0.1:%d/api/" % PORT, flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
