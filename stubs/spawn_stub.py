#!/usr/bin/env python3
"""Stand-in for the Spawn fleet server (the real one commands agents on other machines and is not rebuilt).

Serves the JSON of a data file (spawn-data.json beside this file) on the read endpoints the Android client
calls, takes master messages (POST /api/master/message) and announces them on the SSE stream. Binds
127.0.0.1 only. Python 3 standard library alone.

    python3 stubs/spawn_stub.py [--port 8787] [--token TOKEN] [--data stubs/spawn-data.json]
"""
import argparse, json, os, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, unquote

PING_SECONDS = 15


def now_ms():
    return int(time.time() * 1000)


def absolute_times(value, start):
    """A *_ms value below 0 in the data file is that many milliseconds before the server started."""
    if isinstance(value, dict):
        return {k: (start + v if k.endswith('_ms') and isinstance(v, (int, float)) and v < 0
                    else absolute_times(v, start)) for k, v in value.items()}
    if isinstance(value, list):
        return [absolute_times(v, start) for v in value]
    return value


class Fleet:
    def __init__(self, data):
        self.data = absolute_times(data, now_ms())
        self.lock = threading.Condition()
        self.events = []  # (id, name, data) in id order
        self.keys = {}    # Idempotency-Key -> command id
        for e in self.data.get('stream', []):
            self.announce(e['event'], e.get('data', {}))

    def announce(self, name, data):
        with self.lock:
            self.events.append((len(self.events) + 1, name, data))
            self.lock.notify_all()

    def session(self, sid):
        """A session by its id, or else the session of the fleet agent whose agent_id it is."""
        sessions = self.data.get('sessions', {})
        if sid not in sessions:
            sid = next((a.get('session_id') for a in self.data['fleet'].get('agents', [])
                        if a.get('agent_id') == sid), sid)
        return sessions.get(sid)

    def session_view(self, sid, after, limit):
        s = self.session(sid)
        if s is None:
            return None
        doc = dict(s['session'])
        timeline = [e for e in doc.get('timeline', []) if e.get('session_seq', 0) > after]
        doc['timeline'] = timeline[:limit]
        if s['session'].get('timeline'):
            last = s['session']['timeline'][-1]
            doc['session_seq'] = last['session_seq']
            doc['freshness'] = {'last_event_id': last['event_id'], 'last_event_at_ms': last['recorded_at_ms'],
                                'last_session_seq': last['session_seq']}
        return doc

    def post_message(self, body, key):
        """Returns (status, reply) for a master message or a write probe."""
        master = self.data['master']
        if body.get('probe') is True:
            return 200, dict(master, writable=True)
        text, mode, key = body.get('text'), body.get('mode'), key or body.get('key')
        if not isinstance(text, str) or not text.strip():
            return 400, {'error': 'text is required'}
        if len(text.encode()) > master['max_text_bytes']:
            return 400, {'error': 'text is longer than %d bytes' % master['max_text_bytes']}
        if mode not in master['modes']:
            return 400, {'error': 'mode must be one of ' + ', '.join(master['modes'])}
        if not isinstance(key, str) or not key:
            return 400, {'error': 'key is required'}
        with self.lock:
            if key in self.keys:
                return 202, {'command_id': self.keys[key], 'replayed': True, 'woke': False}
            sid = master['session_id']
            s = self.session(sid)
            commands = s.setdefault('commands', [])
            command_id = max([c.get('command_id', 0) for c in commands] + [0]) + 1
            at = now_ms()
            commands.append({'command_id': command_id, 'action': 'input', 'principal': 'human', 'state': 'recorded',
                             'text': text, 'created_at_ms': at, 'message': {'state': 'recorded'}})
            timeline = s['session'].setdefault('timeline', [])
            seq = max([e.get('session_seq', 0) for e in timeline] + [0]) + 1
            event_id = max([e.get('event_id', 0) for e in timeline] + [0]) + 1
            timeline.append({'event_id': event_id, 'event_name': 'message.received', 'recorded_at_ms': at,
                             'session_seq': seq, 'source': 'android', 'detail': {'text': text, 'mode': mode}})
            self.keys[key] = command_id
        self.announce('message.received', {'session_id': sid, 'command_id': command_id})
        return 202, {'command_id': command_id, 'replayed': False, 'woke': False}


READS = {'/api/fleet': 'fleet', '/api/nodes': 'nodes', '/api/features': 'features',
         '/api/context/digest': 'context_digest', '/api/attention': 'attention', '/api/missions': 'missions',
         '/api/alerts': 'alerts', '/api/briefing.json': 'briefing'}


def handler_for(fleet, token):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, doc, kind='application/json; charset=utf-8'):
            body = doc if isinstance(doc, bytes) else json.dumps(doc, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header('Content-Type', kind)
            self.send_header('Content-Length', str(len(body)))
            self.send_header('Connection', 'close')
            self.end_headers()
            self.wfile.write(body)

        def authorized(self):
            if token and self.headers.get('Authorization', '').strip() != 'Bearer ' + token:
                self.reply(401, {'error': 'unauthorized: a bearer token is required'})
                return False
            return True

        def do_GET(self):
            url = urlparse(self.path)
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            if url.path == '/':
                return self.reply(200, b'<html><body><h1>Spawn fleet server (stand-in)</h1></body></html>',
                                  'text/html; charset=utf-8')
            if not self.authorized():
                return
            if url.path in READS:
                return self.reply(200, fleet.data[READS[url.path]])
            if url.path == '/api/stream':
                return self.stream(int(query.get('after') or self.headers.get('Last-Event-ID') or 0))
            parts = url.path.split('/')
            if len(parts) >= 4 and parts[:3] == ['', 'api', 'sessions']:
                sid = unquote(parts[3])
                s = fleet.session(sid)
                if s is not None and len(parts) == 4:
                    return self.reply(200, fleet.session_view(sid, int(query.get('after', 0)),
                                                              int(query.get('limit', 300))))
                if s is not None and parts[4:] == ['commands']:
                    return self.reply(200, {'commands': s.get('commands', [])[-int(query.get('limit', 50)):]})
                if s is not None and parts[4:] == ['pane']:
                    return self.reply(200, s.get('pane', {}))
            self.reply(404, {'error': 'not found: ' + url.path})

        def do_POST(self):
            if not self.authorized():
                return
            if urlparse(self.path).path != '/api/master/message':
                return self.reply(404, {'error': 'not found'})
            try:
                body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            except ValueError:
                return self.reply(400, {'error': 'body is not JSON'})
            self.reply(*fleet.post_message(body if isinstance(body, dict) else {}, self.headers.get('Idempotency-Key')))

        def stream(self, after):
            self.send_response(200)
            self.send_header('Content-Type', 'text/event-stream')
            self.send_header('Cache-Control', 'no-cache')
            self.send_header('Connection', 'close')
            self.end_headers()
            with fleet.lock:
                backlog = [e for e in fleet.events if e[0] > after]
                latest = fleet.events[-1][0] if fleet.events else 0
            try:
                for e in backlog:
                    self.event(*e)
                self.wfile.write(('event: ready\ndata: %s\n\n' % json.dumps(
                    {'latest_event_id': latest, 'replayed': len(backlog)})).encode())
                self.wfile.flush()
                sent = latest
                while True:
                    with fleet.lock:
                        fleet.lock.wait_for(lambda: fleet.events and fleet.events[-1][0] > sent, PING_SECONDS)
                        fresh = [e for e in fleet.events if e[0] > sent]
                    for e in fresh:
                        self.event(*e)
                        sent = e[0]
                    if not fresh:
                        self.wfile.write(b': ping\n\n')
                    self.wfile.flush()
            except (BrokenPipeError, ConnectionResetError):
                pass

        def event(self, event_id, name, data):
            self.wfile.write(('id: %d\nevent: %s\ndata: %s\n\n' % (
                event_id, name, json.dumps(data, ensure_ascii=False))).encode())

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8787)
    parser.add_argument('--token', default='')
    parser.add_argument('--data', default=os.path.join(here, 'spawn-data.json'))
    args = parser.parse_args()
    with open(args.data, encoding='utf-8') as f:
        fleet = Fleet(json.load(f))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), handler_for(fleet, args.token))
    server.daemon_threads = True
    print('Spawn stand-in server on http://127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
