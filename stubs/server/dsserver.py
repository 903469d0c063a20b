#!/usr/bin/env python3
"""Stand-in for the web APIs the app calls, for running it on this machine.

It serves, on ONE port that speaks both HTTPS and plain HTTP (the first byte of a connection
decides), the requests DSServerRequest, HotspotProfileUpdateTask, HotspotStatistics and
VenueMessage build:
  GET  /location/rest?method=ds.location.search          (MAPAPI host)  locations in a box / near a point
  GET  /location/rest?method=ds.location.metadata.get    (api.WEBAPI)   one venue's metadata
  POST /location/rest?method=ds.location.metadata.upload (api.WEBAPI)   stores name/location/rating/tags/comment/reports
  GET  /location/rest?method=ds.location.history         (api.WEBAPI)   the device's uploads, newest first
  GET  /ws/rest?method=ds.credential.list                (api.WEBAPI)   providers the device has a credential for
  GET  /ws/rest?method=ds.providers.query&query=...      (api.WEBAPI)   providers matching the query
  GET  /tnc/<provId>                                                    a provider's terms page (the tncUrl)
  POST /data/AggregateReport                             (anapi.DEVAPI) JSON report, appended to <state>/aggregate-reports.jsonl
  GET  /profile?version=2&start=&max=&ewfn=[&personal=1|&dsnet=1] (dapi.DEVAPI) profile changes after start
  GET  /profiledb?version=2&ewfn=                        (PROFILE)      the whole profile database, as SQLite
  GET  /                                                 (alive.DEVAPI) alive check / throughput test body (1 MiB)
  GET  /<imageId>.png                                    (VENUEAPI)     a small generated venue image
The data set is data.json next to this file; uploads are kept in memory for the server's life.
The device is the uuid query parameter (X-DS-UUID header for /profile and /data); a new uuid gets
a copy of data.json's "device" record. The XML formats are documented on the app's *XMLHandler
classes (com.ixvirio.hotspot).

Start:  python3 stubs/server/dsserver.py [--port 8443] [--state /tmp/dsserver] [--domain localhost]
At start it makes a self-signed certificate with openssl (names: <domain>, api./anapi./dapi./alive.
<domain>, 127.0.0.1) in <state>/cert.pem and, if keytool exists, a Java trust store
<state>/truststore.p12 (password changeit). The client must trust that certificate, e.g. a JVM run
with -Djavax.net.ssl.trustStore=<state>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit;
the api./anapi./dapi./alive. names must resolve to 127.0.0.1 (the file "hosts" here, for a JVM:
-Djdk.net.hosts.file=stubs/server/hosts). App config: MAPAPI=127.0.0.1:<port>,
WEBAPI=DEVAPI=<domain>:<port>, VENUEAPI=127.0.0.1:<port>.
"""
import argparse, copy, hashlib, json, math, os, shutil, socket, sqlite3, ssl, struct, subprocess, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import quoteattr, escape

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
DATA = {}
DEVICES = {}
STATE = '/tmp/dsserver'
ALIVE_BODY = b'\0' * (1024 * 1024)


def device(uuid):
    if uuid not in DEVICES:
        DEVICES[uuid] = copy.deepcopy(DATA['device'])
    return DEVICES[uuid]


def xml(tag, attrs, body=''):
    a = ''.join(' %s=%s' % (k, quoteattr(str(v))) for k, v in attrs.items() if v is not None)
    return '<%s%s/>' % (tag, a) if body == '' else '<%s%s>%s</%s>' % (tag, a, body, tag)


def rsp(body, ok=True):
    return '<?xml version="1.0" encoding="UTF-8"?>\n' + xml('rsp', {'status': 'ok' if ok else 'fail'}, body or ' ')


def fail(msg):
    return rsp(xml('err', {'msg': msg}), False)


def num(q, key, conv=float):
    return conv(q[key][0]) if key in q and q[key][0] != '' else None


def avg_rating(v):
    r = list(v['ratings'].values())
    return (round(sum(r) / len(r), 1), len(r)) if r else (None, 0)


def location_search(q):
    bssid = q.get('bssid', [None])[0]
    lat, lng = num(q, 'lat'), num(q, 'long')
    box = [num(q, k) for k in ('min_lat', 'min_long', 'max_lat', 'max_long')]
    minq, cdist = num(q, 'min_quality', int) or 0, num(q, 'clusterDistance', int) or 0
    # The app sends page_size twice (its page number goes out as a second page_size): the first wins.
    size, width, height = num(q, 'page_size', int), num(q, 'width', int), num(q, 'height', int)
    res = [l for l in DATA['locations']
           if (bssid is None or l['bssid'].lower() == bssid.lower()) and l['quality'] >= minq
           and (box[0] is None or l['lat'] >= box[0]) and (box[1] is None or l['long'] >= box[1])
           and (box[2] is None or l['lat'] <= box[2]) and (box[3] is None or l['long'] <= box[3])]
    if lat is not None and lng is not None:
        res.sort(key=lambda l: math.hypot(l['lat'] - lat, (l['long'] - lng) * math.cos(math.radians(lat))))
    groups = [[l] for l in res]
    if cdist > 0 and width and height and None not in box and box[2] > box[0] and box[3] > box[1]:
        # Locations closer than clusterDistance pixels on a width x height map of the box merge.
        px = lambda l: ((l['long'] - box[1]) / (box[3] - box[1]) * width, (box[2] - l['lat']) / (box[2] - box[0]) * height)
        groups = []
        for l in res:
            g = next((g for g in groups if math.dist(px(g[0]), px(l)) <= cdist), None)
            g.append(l) if g else groups.append([l])
    total = len(groups)
    if size is not None and size > 0:
        groups = groups[:size]
    out = []
    for g in groups:
        if len(g) > 1:
            out.append(xml('location', {'lat': round(sum(l['lat'] for l in g) / len(g), 6),
                                        'long': round(sum(l['long'] for l in g) / len(g), 6),
                                        'quality': max(l['quality'] for l in g), 'count': len(g)}))
            continue
        l, v = g[0], DATA['venues'][str(g[0]['venueId'])]
        a = {'bssid': l['bssid'], 'ssid': l['ssid'], 'venueId': l['venueId'], 'name': v['name'],
             'lat': l['lat'], 'long': l['long'], 'quality': l['quality'], 'count': 1}
        if q.get('extended', ['0'])[0] == '1':
            a.update(address=v['location'], type=v['type'], rating=avg_rating(v)[0], imageId=v['imageId'])
        out.append(xml('location', a))
    return rsp(xml('locations', {'total': total}, ''.join(out) or ' '))


def find_venue(q):
    bssid = q.get('bssid', [None])[0]
    if bssid is not None:
        loc = next((l for l in DATA['locations'] if l['bssid'].lower() == bssid.lower()), None)
        return (loc, DATA['venues'][str(loc['venueId'])]) if loc else (None, None)
    vid = q.get('venueId', [''])[0]
    return None, DATA['venues'].get(vid)


def metadata_get(q):
    loc, v = find_venue(q)
    if v is None:
        return fail('unknown location')
    vid = loc['venueId'] if loc else int(q['venueId'][0])
    rating, n = avg_rating(v)
    body = ''.join(xml('tag', {}, escape(t)) for t in v['tags'])
    body += ''.join(xml('comment', {'id': c['id'], 'date': c['date'], 'reported': '1' if c.get('reported') else None},
                        escape(c['text'])) for c in v['comments'])
    return rsp(xml('metadata', {'bssid': loc and loc['bssid'], 'ssid': loc and loc['ssid'], 'venueId': vid,
                                'name': v['name'], 'location': v['location'], 'rating': rating, 'ratings': n}, body or ' '))


def metadata_upload(q, form, uuid):
    loc, v = find_venue(q)
    if v is None:
        return fail('unknown location')
    f = {k: vals[0] for k, vals in form.items()}
    now = time.strftime('%Y-%m-%dT%H:%M:%SZ', time.gmtime())
    if 'name' in f: v['name'] = f['name']
    if 'location' in f: v['location'] = f['location']
    if 'rating' in f: v['ratings'][uuid] = int(f['rating'])
    for t in f.get('tags', '').split(','):
        if t and t not in v['tags']: v['tags'].append(t)
    if 'comment' in f:
        v['comments'].append({'id': 1 + max([c['id'] for w in DATA['venues'].values() for c in w['comments']] or [0]),
                              'date': now[:10], 'text': f['comment'], 'uuid': uuid})
    if 'report_issue' in f:
        v.setdefault('reports', []).append({'issue': f['report_issue'], 'message': f.get('report_message'), 'uuid': uuid})
    if 'report_comment_id' in f:
        for c in v['comments']:
            if c['id'] == int(f['report_comment_id']): c['reported'] = True
    item = {'date': now, 'venueId': loc['venueId'] if loc else int(q['venueId'][0]),
            'bssid': loc and loc['bssid'], 'name': v['name']}
    item.update({k: f[k] for k in ('rating', 'comment', 'tags', 'report_issue') if k in f})
    device(uuid)['history'].append(item)
    rating = avg_rating(v)[0]
    return rsp(xml('rating', {}, '' if rating is None else str(rating)))


def history(uuid):
    items = reversed(device(uuid)['history'])
    return rsp(xml('history', {}, ''.join(xml('item', i) for i in items) or ' '))


def provider_attrs(p, base):
    a = {k: p[k] for k in ('provId', 'name', 'description', 'type', 'help', 'usernameLabel', 'tncLabel', 'authType')}
    a['tncUrl'] = '%s/tnc/%d' % (base, p['provId'])
    return a


def credential_list(uuid, base):
    creds = device(uuid)['credentials']
    return rsp(xml('credentials', {}, ''.join(xml('credential', provider_attrs(p, base))
                                             for p in DATA['providers'] if p['provId'] in creds) or ' '))


def provider_query(q, uuid, base):
    s = q.get('query', [''])[0].lower()
    creds = device(uuid)['credentials']
    out = []
    for p in sorted(DATA['providers'], key=lambda p: p['name'].lower()):
        if all(w in (p['name'] + ' ' + p['description']).lower() for w in s.split()):
            a = provider_attrs(p, base)
            a['hasCredential'] = '1' if p['provId'] in creds else '0'
            out.append(xml('provider', a))
    return rsp(xml('providers', {}, ''.join(out) or ' '))


def hexssid(n):
    # The app keeps SSIDs in hex (lower-case, of the UTF-8 bytes), a wildcard's trailing % after it.
    return n[:-1].encode().hex() + '%' if n.endswith('%') else n.encode().hex()


def profiles(q, uuid):
    start = q.get('start', ['0'])[0]
    start = int(start) if start.isdigit() else 0
    mx, ewfn = num(q, 'max', int) or 0, num(q, 'ewfn', int) or 0
    personal, dsnet = q.get('personal', ['0'])[0] == '1', q.get('dsnet', ['0'])[0] == '1'
    creds = device(uuid)['credentials']

    def wanted(c):
        # personal: the networks of providers the device holds a credential for; dsnet: the open
        # network (cpid 0) and the EasyWiFi network of the ewfn cpid; neither: both.
        cp = c.get('cpid', 0)
        mine, ds = cp in creds and cp != ewfn, cp in (0, ewfn)
        return mine if personal else ds if dsnet else (mine or ds)

    pending = [c for c in DATA['profiles'] if c['id'] > start and wanted(c)]
    page = pending[:mx]
    head = max([c['id'] for c in DATA['profiles']] + [start])
    uid = page[-1]['id'] if page else (start if pending else head)
    body = ''.join(xml('profile', {k: hexssid(v) if k == 'ssid' else v for k, v in c.items() if k != 'id'}) for c in page)
    return '<?xml version="1.0" encoding="UTF-8"?>\n' + xml('profiles', {'id': uid, 'count': len(page), 'total': len(pending)}, body or ' ')


def profile_db():
    """The profile database HotspotDB downloads (https://<PROFILE>/profiledb): every profile
    change applied in order (op 1 add or update, 2 delete, 3 delete the provider's networks),
    as an SQLite file with the tables HotspotDB reads."""
    path = os.path.join(STATE, 'profiledb.sqlite')
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE profiles (ssid TEXT, priority INTEGER, wildcard INTEGER, psk TEXT, wepkey TEXT, cpid INTEGER)')
    db.execute('CREATE TABLE meta (name TEXT PRIMARY KEY, value TEXT)')
    for c in DATA['profiles']:
        if c['op'] == 3:
            db.execute('DELETE FROM profiles WHERE cpid = ?', (c['cpid'],))
            continue
        db.execute('DELETE FROM profiles WHERE ssid = ? AND cpid = ?', (hexssid(c['ssid']), c['cpid']))
        if c['op'] == 1:
            db.execute('INSERT INTO profiles VALUES (?, ?, ?, ?, ?, ?)', (hexssid(c['ssid']), c.get('priority', 0),
                       c.get('wildcard', 0), c.get('psk'), c.get('wepkey'), c['cpid']))
    last = max([c['id'] for c in DATA['profiles']] + [0])
    db.executemany('INSERT INTO meta VALUES (?, ?)', [('last-update-id', str(last)), ('initial', '1')])
    db.commit()
    db.close()
    with open(path, 'rb') as f:
        return f.read()


def png(image_id):
    r, g, b = hashlib.md5(image_id.encode()).digest()[:3]
    w = h = 16
    raw = b''.join(b'\0' + bytes((r, g, b)) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, code, body, ctype='text/xml; charset=utf-8'):
        body = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, post):
        u = urlsplit(self.path)
        q = parse_qs(u.query, keep_blank_values=True)
        uuid = self.headers.get('X-DS-UUID') or q.get('uuid', ['null'])[0]
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)) if post else b''
        method = q.get('method', [''])[0]
        base = '%s://%s' % ('https' if isinstance(self.connection, ssl.SSLSocket) else 'http', self.headers.get('Host'))
        with LOCK:
            if u.path == '/location/rest' and method == 'ds.location.search' and not post:
                return self.reply(200, location_search(q))
            if u.path == '/location/rest' and method == 'ds.location.metadata.get' and not post:
                return self.reply(200, metadata_get(q))
            if u.path == '/location/rest' and method == 'ds.location.metadata.upload' and post:
                return self.reply(200, metadata_upload(q, parse_qs(body.decode('utf-8'), keep_blank_values=True), uuid))
            if u.path == '/location/rest' and method == 'ds.location.history' and not post:
                return self.reply(200, history(uuid))
            if u.path == '/ws/rest' and method == 'ds.credential.list' and not post:
                return self.reply(200, credential_list(uuid, base))
            if u.path == '/ws/rest' and method == 'ds.providers.query' and not post:
                return self.reply(200, provider_query(q, uuid, base))
            if u.path == '/profile' and not post:
                return self.reply(200, profiles(q, uuid))
            if u.path == '/profiledb' and not post:
                return self.reply(200, profile_db(), 'application/octet-stream')
            if u.path == '/data/AggregateReport' and post:
                try:
                    report = json.loads(body.decode('utf-8'))
                except ValueError:
                    return self.reply(400, 'bad JSON\n', 'text/plain')
                with open(os.path.join(STATE, 'aggregate-reports.jsonl'), 'a') as f:
                    f.write(json.dumps({'uuid': uuid, 'version': self.headers.get('X-DS-VERSION'),
                                        'time': int(time.time()), 'report': report}) + '\n')
                return self.reply(200, '{"status":"ok"}', 'application/json')
            if u.path.startswith('/tnc/') and not post:
                p = next((p for p in DATA['providers'] if str(p['provId']) == u.path[5:]), None)
                if p:
                    return self.reply(200, '<html><body><h1>%s</h1><p>Terms of use of %s.</p></body></html>'
                                      % (escape(p['tncLabel']), escape(p['name'])), 'text/html; charset=utf-8')
            if u.path.endswith('.png') and u.path.count('/') == 1 and not post:
                return self.reply(200, png(u.path[1:-4]), 'image/png')
            if u.path == '/' and not post:
                return self.reply(200, ALIVE_BODY, 'application/octet-stream')
        if u.path in ('/location/rest', '/ws/rest'):
            return self.reply(400, fail('unknown method'))
        self.reply(404, 'not found\n', 'text/plain')

    def do_GET(self):
        self.route(False)

    def do_POST(self):
        self.route(True)


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        # A TLS connection opens with a handshake record (0x16); anything else is plain HTTP.
        request.settimeout(30)
        try:
            if request.recv(1, socket.MSG_PEEK) == b'\x16':
                request = self.tls.wrap_socket(request, server_side=True)
            self.RequestHandlerClass(request, client_address, self)
        except (OSError, ssl.SSLError) as e:
            sys.stderr.write('%s: %s\n' % (client_address[0], e))
        finally:
            if isinstance(request, ssl.SSLSocket):
                request.close()


def make_cert(domain):
    cert, key = os.path.join(STATE, 'cert.pem'), os.path.join(STATE, 'key.pem')
    names = ','.join(['DNS:' + domain] + ['DNS:%s.%s' % (p, domain) for p in ('api', 'anapi', 'dapi', 'alive')]
                     + ['DNS:localhost', 'IP:127.0.0.1'])
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-subj', '/CN=' + domain,
                    '-addext', 'subjectAltName=' + names, '-keyout', key, '-out', cert],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    store = os.path.join(STATE, 'truststore.p12')
    if shutil.which('keytool'):
        if os.path.exists(store):
            os.remove(store)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'dsserver', '-file', cert, '-keystore', store,
                        '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


def main():
    global STATE
    ap = argparse.ArgumentParser(description='Stand-in for the app\'s web APIs (see the top of this file).')
    ap.add_argument('--port', type=int, default=8443)
    ap.add_argument('--state', default='/tmp/dsserver')
    ap.add_argument('--domain', default='localhost')
    args = ap.parse_args()
    STATE = args.state
    os.makedirs(STATE, exist_ok=True)
    with open(os.path.join(HERE, 'data.json')) as f:
        DATA.update(json.load(f))
    cert, key = make_cert(args.domain)
    srv = Server(('127.0.0.1', args.port), Handler)
    srv.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    srv.tls.load_cert_chain(cert, key)
    print('dsserver on 127.0.0.1:%d (HTTPS and HTTP); certificate %s' % (args.port, cert), flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
