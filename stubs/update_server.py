#!/usr/bin/env python3
"""Stand-in for the vendor's web server: the update check and the event log.

gui/UpdateChecker asks <base>/downloads/PeekLatestUpdate.php?oldID=...&licsig=...&... and reads
"Key: value" lines from the answer (Version ID, URL, Save As, Visit URL, Update Length,
UpdatePlugin jar URL, UpdatePlugin classname, Notification ID); any other line before a
notification is the text shown in the update dialog, lines after "Notification ID:" are the news.
"Visit URL" (default <base>/downloads/downloads.php) is the page the browser opens to download.
updater/LicenseReplacer reports events to <base>/stacker/downloads/LogEvent.php?eventDescription=...

This stand-in serves those pages on 127.0.0.1 from what its command line gives it (the latest
version, the text, an optional notification); it appends each LogEvent description, one per line,
to the --event-log file, and each query to --request-log. The program is pointed at it with the
system property  -DupdateServer=http://127.0.0.1:<port>  (replacing https://updates.example;
LicenseReplacer's default is http://updates.example).

  update_server.py --version 2.0 [--port 0] [--text "..."] [--notification-id ID --notification "..."]
                   [--event-log FILE] [--request-log FILE] [--port-file FILE]

With --port 0 (the default) it takes a free port; it prints "listening on <port>" on standard
output and writes the port to --port-file when given.
"""

import argparse
import html
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def make_handler(opts):
    lock = threading.Lock()

    def append(path, line):
        if path:
            with lock, open(path, "a", encoding="utf-8") as f:
                f.write(line + "\n")

    class Handler(BaseHTTPRequestHandler):
        def base(self):
            return "http://%s:%d" % self.server.server_address[:2]

        def send_text(self, body, content_type="text/plain; charset=utf-8", code=200):
            data = body.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            url = urlsplit(self.path)
            query = parse_qs(url.query)
            append(opts.request_log, self.path)
            if url.path.endswith("/PeekLatestUpdate.php"):
                lines = ["Version ID: " + opts.version,
                         "Visit URL: " + self.base() + "/downloads/downloads.php"]
                if opts.download_url:
                    lines += ["URL: " + opts.download_url,
                              "Save As: " + (opts.save_as or opts.download_url.rsplit("/", 1)[-1])]
                lines += opts.text.split("\\n")
                if opts.notification_id:
                    lines.append("Notification ID: " + opts.notification_id)
                    lines += opts.notification.split("\\n")
                self.send_text("\n".join(lines) + "\n")
            elif url.path.endswith("/downloads.php"):
                self.send_text("<html><body><h1>Downloads</h1><p>Latest version: %s</p></body></html>\n"
                               % html.escape(opts.version), "text/html; charset=utf-8")
            elif url.path.endswith("/LogEvent.php"):
                for description in query.get("eventDescription", [""]):
                    append(opts.event_log, description)
                self.send_text("OK\n")
            else:
                self.send_text("not found\n", code=404)

        def log_message(self, fmt, *args):
            sys.stderr.write("update_server: " + (fmt % args) + "\n")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--version", required=True, help="latest version the server announces")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--text", default="A new version is available.",
                        help="dialog text; \\n separates lines")
    parser.add_argument("--download-url", default=None)
    parser.add_argument("--save-as", default=None)
    parser.add_argument("--notification-id", default=None)
    parser.add_argument("--notification", default="")
    parser.add_argument("--event-log", default=None)
    parser.add_argument("--request-log", default=None)
    parser.add_argument("--port-file", default=None)
    opts = parser.parse_args()

    server = ThreadingHTTPServer(("127.0.0.1", opts.port), make_handler(opts))
    port = server.server_address[1]
    if opts.port_file:
        with open(opts.port_file, "w") as f:
            f.write("%d\n" % port)
    print("listening on %d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    return 0


if __name__ == "__main__":
    sys.exit(main())
