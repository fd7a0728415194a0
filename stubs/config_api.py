#!/usr/bin/env python3
"""Stand-in for the config API, which can't be had here.

A small HTTP server on 127.0.0.1 that answers POST /config {"access_code", "password"} from a JSON
file of configurations keyed by access code:
    {"CODE": {"password": "...", "name": "...", "config": {"server": ..., "port": ..., "offsets": [...]}}}
The file is read on every request, so changing it changes what the next fetch returns.
200 {"access_code", "name", "config"} for a known code and its password, 403 for a wrong password,
404 for an unknown code. Prints "listening on PORT" once it accepts connections.
Usage: config_api.py DATA_FILE [PORT]   (PORT 0 or absent picks a free one)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.rstrip("/") != "/config":
            return self.answer(404, {"message": "not found"})
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            with open(self.server.data_file, encoding="utf-8") as data:
                configs = json.load(data)
        except (OSError, ValueError) as error:
            return self.answer(500, {"message": str(error)})
        code = str(request.get("access_code", ""))
        entry = next((value for key, value in configs.items() if key.lower() == code.lower()), None)
        if entry is None:
            return self.answer(404, {"message": "访问码不存在"})
        if entry.get("password", "") != request.get("password", ""):
            return self.answer(403, {"message": "密码错误"})
        key = next(key for key in configs if key.lower() == code.lower())
        self.answer(200, {"access_code": key, "name": entry.get("name", key), "config": entry["config"]})

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    server.data_file = sys.argv[1]
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
