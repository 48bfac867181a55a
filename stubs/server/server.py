#!/usr/bin/env python3
"""Stand-in for the game's server (game-site.example), which is not rebuilt here.

Usage: server.py PORT   (binds 127.0.0.1; PORT 0 picks a free port; prints the port it serves on)
The app reaches it through the Java system property cytatia.server=http://127.0.0.1:PORT.

Endpoints (problems come from data/ beside this file):
  GET  /tume/list            data/tume/list.json  (TumeProblemJSON: length, key[], date[], level[])
  GET  /tume/problem?key=K   data/tume/K.txt      (tsume problem text, KihuList.ReadTumeShogi)
  GET  /kati/list            data/kati/list.json  (KatikireProblemJSON)
  GET  /kati/problem?key=K   data/kati/K.txt      (kachikire problem text, KihuList.ReadKatikireShogi)
  POST /misc/regist_tweet.php    body = KIF text -> a fresh key (plain text)
  POST /misc/regist_problem.php  body = KIF text -> the kifu link http://127.0.0.1:PORT/bbs/board/?key=KEY
  GET  /bbs/board/?key=KEY   the registered KIF text (kept in memory only)
"""
import os, re, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
KEY = re.compile(r'^[A-Za-z0-9_-]+$')
kifu = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype='text/plain; charset=utf-8'):
        data = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlsplit(self.path)
        key = parse_qs(url.query).get('key', [''])[0]
        kind = url.path.split('/')[1]
        if url.path in ('/tume/list', '/kati/list'):
            self.send_file(os.path.join(DATA, kind, 'list.json'), 'application/json; charset=utf-8')
        elif url.path in ('/tume/problem', '/kati/problem') and KEY.match(key):
            self.send_file(os.path.join(DATA, kind, key + '.txt'))
        elif url.path == '/bbs/board/' and key in kifu:
            self.reply(200, kifu[key])
        else:
            self.reply(404, 'not found')

    def send_file(self, path, ctype='text/plain; charset=utf-8'):
        if not os.path.isfile(path):
            return self.reply(404, 'not found')
        with open(path, 'rb') as f:
            self.reply(200, f.read(), ctype)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8', 'replace')
        path = urlsplit(self.path).path
        if path not in ('/misc/regist_tweet.php', '/misc/regist_problem.php'):
            return self.reply(404, 'not found')
        key = uuid.uuid4().hex[:12]
        kifu[key] = body
        if path == '/misc/regist_tweet.php':
            self.reply(200, key)
        else:
            self.reply(200, 'http://127.0.0.1:%d/bbs/board/?key=%s' % (self.server.server_port, key))

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print(server.server_port, flush=True)
    server.serve_forever()
