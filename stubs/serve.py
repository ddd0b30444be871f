"""HTTPS front of the stand-ins in stubs/: one listener on 127.0.0.1:443 (the app's URLs name no port), TLS with the
self-signed certificate start.sh makes, each request handed by its Host name to the stand-in for that server:
api.cloud.example and api-host.example (SessionStore.CLOUD_URL) -> reelplay_api.py (the REELPLAY API);
www.thesportsdb.com and site.api.espn.com -> sports.py (TheSportsDB and ESPN).
Usage: python3 serve.py CERT.pem KEY.pem [PORT]
"""
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import reelplay_api
import sports

HOSTS = {'api.cloud.example': reelplay_api, 'api-host.example': reelplay_api,
         'www.thesportsdb.com': sports, 'site.api.espn.com': sports}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def serve(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        path, _, query = self.path.partition('?')
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        app = HOSTS.get(host)
        if app is None:
            status, ctype, out = 421, 'text/plain', f'no stand-in for host {host!r}\n'.encode()
        else:
            try:
                status, ctype, out = app.handle(self.command, host, path, query, self.headers, body)
            except Exception as e:  # a bug in a stand-in must show as a 500, not a dropped connection
                self.log_error('stand-in failure: %r', e)
                status, ctype, out = 500, 'application/json', b'{"error": {"message": "Error interno del servidor"}}'
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(out)))
        self.send_header('Cache-Control', 'no-store')
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(out)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = serve


if __name__ == '__main__':
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    httpd.daemon_threads = True
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print(f'stand-ins listening on https://127.0.0.1:{port} for {", ".join(HOSTS)}', flush=True)
    httpd.serve_forever()
