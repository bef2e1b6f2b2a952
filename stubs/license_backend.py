#!/usr/bin/env python3
"""Stand-in for the Android Agent licence backend (the real one can't be had).

It always refuses: POST /android_agent/write_session/claim and
POST /android_agent/license/refresh both answer HTTP 403 with {"ok": false, "error": "..."}.
Each request is printed to stdout as one line: path, X-Agent-Timestamp, X-Agent-Signature
and the body's agentId.

Usage: python3 stubs/license_backend.py PORT   (listens on 127.0.0.1:PORT)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

REFUSALS = {
    "/android_agent/write_session/claim": "Write session claim refused by licence backend stand-in.",
    "/android_agent/license/refresh": "Licence refresh refused by licence backend stand-in.",
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            body = {}
        print("%s ts=%s sig=%s agentId=%s" % (
            self.path,
            self.headers.get("X-Agent-Timestamp", ""),
            self.headers.get("X-Agent-Signature", ""),
            body.get("agentId", ""),
        ), flush=True)
        refusal = REFUSALS.get(self.path)
        status, payload = (403, {"ok": False, "error": refusal}) if refusal else (404, {"ok": False, "error": "Not found."})
        data = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
