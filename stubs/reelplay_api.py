"""Stand-in for the REELPLAY API (https://api.cloud.example/api/v1, also SessionStore.CLOUD_URL), written from the
app's calls alone (data/ReelplayApi.kt, data/ProviderEpg.kt). Replies use the {"data": ...} envelope, errors are
{"error": {"message": ...}} with a non-2xx status, and an unknown or expired access token gets 401 so the app renews
it through /auth/refresh. Keys the app reads as "" are served under that same key "" (ID below). State (accounts,
memberships, tokens, progress, My List, reactions, pair codes, channel reports) lives in memory while the server
runs, seeded from data/reelplay.json; catalog, provider (xt) catalog and live channels come from data/catalog.json
and data/live.json; football feeds and guide entries come from the sports stand-in (sports.py).
Plan rule: an ADMIN is unlimited; a member plays only while its latest membership is ACTIVE and not past endsAt.
"""
import datetime as dt
import hmac
import io
import json
import os
import math
import re
import secrets
import threading
import time
import unicodedata
import zipfile
from urllib.parse import parse_qs, quote

import sports
from common import digest, load, media, png, reply

ID = ''  # the app reads ids (and a channel's sources, an unlock's answer, a report's channel) under the key ""
CFG, CAT, LIVE = load('reelplay.json'), load('catalog.json'), load('live.json')
CFG['accessTokenSeconds'] = int(os.environ.get('STUBS_ACCESS_TOKEN_SECONDS', CFG['accessTokenSeconds']))
LOCK, SECRET = threading.RLock(), secrets.token_bytes(16)
T0 = time.time()
USERS = {u['id']: dict(u, createdAt=T0) for u in CFG['users']}
MEMBERSHIPS = [dict(id=m['id'], userId=m['userId'], kind=m['kind'], status=m['status'],
                    createdAt=T0 - m['createdHoursAgo'] * 3600, endsAt=T0 + (m['hours'] - m['createdHoursAgo']) * 3600)
               for m in CFG['memberships']]
TOKENS, REFRESH, PAIR, REPORTS, XT_EPISODES = {}, {}, {}, {}, {}
PROGRESS, MYLIST, REACTIONS = {}, {}, {}  # user id -> {contentId: row}
CODES = {c['code']: dict(c) for c in CFG['accessCodes']}


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def iso(t):
    return None if t is None else dt.datetime.fromtimestamp(t, dt.timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.000Z')


def norm(s):
    return ''.join(c for c in unicodedata.normalize('NFD', s.lower()) if unicodedata.category(c) != 'Mn')


def need(cond, status, message):
    if not cond:
        raise ApiError(status, message)


# ---- catalog -------------------------------------------------------------------------------------------------
def episodes_of(series):
    return [{'seasonNumber': n + 1, 'episodes': [
        {ID: f"{series['id']}-s{n + 1}e{e + 1}", 'title': f'Capítulo {e + 1}', 'episodeNumber': e + 1,
         'durationSeconds': series.get('minutes', 45) * 60} for e in range(count)]}
        for n, count in enumerate(series['seasons'])]


def movie_json(m):
    return {ID: m['id'], 'title': m['title'], 'year': m['year'], 'synopsis': m['synopsis'], 'genres': m['genres'],
            'durationSeconds': m['minutes'] * 60, 'posterUrl': f"/posters/{m['id']}.png"}


MOVIES = {m['id']: m for m in CAT['movies']}
SERIES = {s['id']: dict(s, seasons=episodes_of(s)) for s in CAT['series']}
EPISODES = {e[ID]: s for s in SERIES.values() for season in s['seasons'] for e in season['episodes']}
XT = {}  # kind -> group -> [item]
for kind, groups in CAT['xt'].items():
    for group, names in groups.items():
        for name in names:
            m = re.fullmatch(r'(.+?) \((\d{4})\)(?: \[(\d+)x(\d+)\])?', name)
            item = {ID: f"x{kind[0]}{digest(m.group(1)).hex()[:8]}", 'title': m.group(1), 'year': int(m.group(2)),
                    'synopsis': f'{m.group(1)}: del catálogo del proveedor ({group}).', 'group': group,
                    'shape': [int(m.group(4))] * int(m.group(3)) if m.group(3) else None}
            XT.setdefault(kind, {}).setdefault(group, []).append(item)
XT_BY_ID = {i[ID]: i for groups in XT.values() for items in groups.values() for i in items}


def xt_json(i, base):
    return {ID: i[ID], 'title': i['title'], 'year': i['year'], 'synopsis': i['synopsis'],
            'posterKey': f'{base}/api/v1/posters/{i[ID]}.png'}


# ---- accounts, tokens, plans -----------------------------------------------------------------------------------
def user_json(u):
    return {ID: u['id'], 'username': u['username'], 'email': u['email'], 'displayName': u['displayName'],
            'role': u['role'], 'status': u['status'], 'createdAt': iso(u['createdAt'])}


def m_status(m):
    return 'EXPIRED' if m['status'] == 'ACTIVE' and m['endsAt'] <= time.time() else m['status']


def latest(uid):
    ms = [m for m in MEMBERSHIPS if m['userId'] == uid]
    return max(ms, key=lambda m: m['createdAt']) if ms else None


def plan(u):
    if u['role'] == 'ADMIN':
        return {'unlimited': True, 'status': 'ACTIVE', 'daysLeft': 0, 'endsAt': None, 'legalOnly': False}
    m = latest(u['id'])
    status = m_status(m) if m else 'NONE'
    left = m['endsAt'] - time.time() if m else 0
    return {'unlimited': False, 'status': status, 'kind': m and m['kind'], 'endsAt': iso(m['endsAt']) if m else None,
            'daysLeft': math.ceil(left / 86400) if status == 'ACTIVE' else 0, 'legalOnly': bool(u.get('legalOnly'))}


def can_play(u):
    p = plan(u)
    return u['status'] == 'ACTIVE' and (p['unlimited'] or p['status'] == 'ACTIVE')


def add_membership(uid, kind, ends):
    m = dict(id='m-' + secrets.token_hex(4), userId=uid, kind=kind, status='ACTIVE', createdAt=time.time(), endsAt=ends)
    MEMBERSHIPS.append(m)
    return m


def session(u):
    need(u['status'] == 'ACTIVE', 403, 'Tu cuenta está suspendida. Habla con el administrador.')
    access, refresh = 'at-' + secrets.token_hex(16), 'rt-' + secrets.token_hex(24)
    TOKENS[access] = (u['id'], time.time() + CFG['accessTokenSeconds'])
    REFRESH[refresh] = (u['id'], time.time() + CFG['refreshTokenDays'] * 86400)
    return {'accessToken': access, 'refreshToken': refresh, 'expiresIn': CFG['accessTokenSeconds'], 'user': user_json(u)}


def authed(headers):
    token = (headers.get('Authorization') or '').removeprefix('Bearer ').strip()
    uid, exp = TOKENS.get(token, (None, 0))
    if uid not in USERS or exp < time.time():
        TOKENS.pop(token, None)
        raise ApiError(401, 'La sesión expiró. Entra de nuevo.')
    need(USERS[uid]['status'] == 'ACTIVE', 403, 'Tu cuenta está suspendida. Habla con el administrador.')
    return USERS[uid]


# ---- signed media links (ExoPlayer and coil send no Authorization header) ----------------------------------------
def sign(path, uid, hours=12):
    exp = int(time.time() + hours * 3600)
    sig = hmac.new(SECRET, f'{path}|{uid}|{exp}'.encode(), 'sha256').hexdigest()[:24]
    return f'{path}?u={quote(uid)}&exp={exp}&sig={sig}'


def check_signed(path, q):
    uid, exp, sig = (q.get(k, [''])[0] for k in ('u', 'exp', 'sig'))
    good = hmac.new(SECRET, f'{path}|{uid}|{exp}'.encode(), 'sha256').hexdigest()[:24]
    need(hmac.compare_digest(good.encode(), sig.encode()) and exp.isdigit() and int(exp) > time.time(), 403, 'Enlace vencido')
    need(uid in USERS and can_play(USERS[uid]), 403, 'Tu plan no está activo. Pídele al administrador que lo active.')


# ---- live ----------------------------------------------------------------------------------------------------
def feed_channels():
    """ZZ-EVENTOS: one feed per football event of today and tomorrow, named like the app's event feeds."""
    now = dt.datetime.now(dt.timezone.utc)
    out = []
    for d in (now.date(), now.date() + dt.timedelta(days=1)):
        for e in sports.day_events(d, now):
            out.append([f"fd{e['idEvent']}", f"{e['strEvent']} {d.day}/{d.month}", 'feed', e])
    return out


def channels_of(g):
    return feed_channels() if g.get('feeds') else g['channels']


def channel_json(g, ch, num, u, base):
    cid, flags = ch[0], ch[2:]
    dead = 'dead' in flags or REPORTS.get(cid, 0) >= CFG['deadAfterReports']
    url = f'{base}/api/v1' + sign(f"/live/{'playlist' if 'm3u' in flags else 'play'}/{cid}{'.m3u' if 'm3u' in flags else ''}", u['id'])
    return {ID: cid, 'num': num, 'name': ch[1], 'category': g['name'], 'logo': f'{base}/api/v1/posters/logo-{cid}.png',
            'url': url, 'status': 'DEAD' if dead else 'OK'}


def all_channels():
    """(group, channel, num) for every channel; numbers follow the data order."""
    out, num = [], 0
    for g in LIVE['groups']:
        for ch in channels_of(g):
            num += 1
            out.append((g, ch, num))
    return out


def find_channel(cid):
    return next(((g, ch) for g, ch, _ in all_channels() if ch[0] == cid), (None, None))


def live_channels(u, q, base):
    one = lambda k: q.get(k, [''])[0]
    pin_ok = one('adultPin') == CFG['adultPin']
    rows = [(g, ch, n) for g, ch, n in all_channels() if pin_ok or not g.get('adult')]
    if one('groups'):
        return {'countries': [{'code': g['code'], 'name': g['name'], 'count': len(channels_of(g))} for g in LIVE['groups']]}
    if one('ids'):
        want = one('ids').split(',')
        by_id = {ch[0]: channel_json(g, ch, n, u, base) for g, ch, n in rows if ch[0] in want}
        return {'countries': [{'code': 'IDS', 'name': 'Canales', 'channels': [by_id[i] for i in want if i in by_id]}]}
    groups = [g for g in LIVE['groups'] if not one('group') or g['code'] == one('group')]
    return {'countries': [{'code': g['code'], 'name': g['name'],
                           'channels': [channel_json(g, ch, n, u, base) for gg, ch, n in rows if gg is g]} for g in groups]}


def guide():
    """Two-hour football slots on the channels that carry each league (and on its feed), fillers around them."""
    now = dt.datetime.now(dt.timezone.utc)
    start = int(now.timestamp()) // 3600 * 3600 - 3 * 3600
    events = {}  # channel name or id -> {kick-off epoch: title}
    for d in (now.date() - dt.timedelta(days=1), now.date(), now.date() + dt.timedelta(days=1), now.date() + dt.timedelta(days=2)):
        for e in sports.day_events(d, now):
            kick = int(dt.datetime.fromisoformat(e['strTimestamp']).timestamp())
            for key in sports.LEAGUES[e['idLeague']]['tv'] + [f"fd{e['idEvent']}"]:
                events.setdefault(key, {})[kick] = e['strEvent']
    out = []
    for g, ch, _ in all_channels():
        if g.get('adult'):
            continue
        own = {**events.get(ch[1], {}), **events.get(ch[0], {})}
        t = start
        while t < start + 39 * 3600:
            if t in own:
                out.append({'channelId': ch[0], 'title': own[t], 'start': t, 'end': t + 7200})
                t += 7200
                continue
            if not g.get('feeds'):
                filler = LIVE['programs'][digest(f'{ch[0]}{t}')[0] % len(LIVE['programs'])]
                out.append({'channelId': ch[0], 'title': filler, 'start': t, 'end': t + 3600})
            t += 3600
    return out


TEAM_DROP = set('de del la las el los y e da do das dos di von fc cf cd ud ca sc ac se as rcd club deportivo futbol '
                'football soccer'.split())


def norm_team(s):
    """The app's LiveCatalog.normTeam: accents off, lowercase, non-alphanumerics to spaces, filler words dropped."""
    s = ''.join(c for c in unicodedata.normalize('NFD', s) if not unicodedata.category(c).startswith('M')).lower()
    return ' '.join(w for w in re.sub(r'[^a-z0-9 ]', ' ', s).split() if w not in TEAM_DROP)


def event_feeds():
    """Channels picked for each event of today and tomorrow, keyed "home|away" as LiveCatalog.manualFeedsFor looks up."""
    out = {}
    names = {ch[1]: ch[0] for g, ch, _ in all_channels() if not g.get('feeds')}
    for cid, _, _, e in feed_channels():
        tv = [names[n] for n in sports.LEAGUES[e['idLeague']]['tv'] if n in names]
        out[f"{norm_team(e['strHomeTeam'])}|{norm_team(e['strAwayTeam'])}"] = tv + [cid]
    return {'map': out}


# ---- routes --------------------------------------------------------------------------------------------------
def body_str(b, k):
    v = b.get(k)
    return v.strip() if isinstance(v, str) else ''


def login(b):
    who, pw = body_str(b, 'email').lower(), b.get('password') or ''
    u = next((u for u in USERS.values() if who in (u['username'], u['email'], u['email'].split('@')[0])), None)
    need(u is not None and hmac.compare_digest(u['password'], pw), 401, 'Usuario o contraseña incorrectos')
    return session(u)


def redeem(b):
    code = body_str(b, 'code').upper().replace(' ', '')
    uid, exp = PAIR.pop(code, (None, 0))
    if uid in USERS and exp > time.time():
        return session(USERS[uid])
    c = CODES.get(code)
    need(c is not None, 404, 'Código no válido o vencido')
    if c.get('userId') not in USERS:  # first use: the code becomes an account whose password is the code
        u = dict(id='u-' + secrets.token_hex(4), username='codigo-' + code.lower(), email=f'codigo-{code.lower()}@reelplay.local',
                 displayName=c['displayName'], password=code, role='MEMBER', status='ACTIVE', createdAt=time.time())
        USERS[u['id']], c['userId'] = u, u['id']
        if c['trialHours'] > 0:
            add_membership(u['id'], 'TRIAL', time.time() + c['trialHours'] * 3600)
    return session(USERS[c['userId']])


def refresh(b):
    uid, exp = REFRESH.pop(body_str(b, 'refreshToken'), (None, 0))
    need(uid in USERS and exp > time.time(), 401, 'La sesión expiró. Entra de nuevo.')
    return session(USERS[uid])


def update_override():
    # Tests may raise the offered version at run time: a JSON file (STUBS_UPDATE_FILE, default build/update.json)
    # whose keys replace those of "update" in data/reelplay.json while it exists.
    path = os.environ.get('STUBS_UPDATE_FILE', os.path.join(os.path.dirname(os.path.abspath(__file__)), 'build', 'update.json'))
    try:
        with open(path, encoding='utf-8') as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def app_update(q, base):
    vc = q.get('versionCode', [''])[0]
    vc = int(vc) if vc.isdigit() else 0
    up = dict(CFG['update'], **update_override())
    return {'updateAvailable': vc < up['latestVersionCode'], 'latestVersionCode': up['latestVersionCode'],
            'latestVersionName': up['latestVersionName'], 'force': vc < up['minVersionCode'], 'message': up['message'],
            'apkUrl': f"{base}/api/v1/app-update/reelplay-{up['latestVersionName']}.apk"}


def apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        z.writestr('AndroidManifest.xml', '<manifest package="com.taldalor.reelplay"/>')
        z.writestr('META-INF/STAND-IN.txt', 'Update package served by the REELPLAY stand-in.')
    return buf.getvalue()


def playback(u, kind, cid):
    if kind == 'movies':
        need(cid in MOVIES or cid in XT_BY_ID, 404, 'Título no encontrado')
    else:
        need(cid in EPISODES or cid in XT_EPISODES, 404, 'Episodio no encontrado')
    need(can_play(u), 403, 'Tu plan no está activo. Pídele al administrador que lo active.')
    return {'streamUrl': sign(f"/stream/{kind}/{cid}", u['id']), 'kind': 'MOVIE' if kind == 'movies' else 'EPISODE'}


def content_row(table, u, b, keep):
    """PUT for progress / My List / reactions: one row per contentId, dropped when `keep` says so."""
    kind, cid = body_str(b, 'contentKind'), body_str(b, 'contentId')
    need(kind in ('MOVIE', 'SERIES', 'EPISODE') and cid, 400, 'Falta contentKind o contentId')
    rows = table.setdefault(u['id'], {})
    row = dict(contentKind=kind, contentId=cid, updatedAt=time.time(),
               **{k: b[k] for k in ('positionSeconds', 'durationSeconds', 'value') if k in b})
    rows.pop(cid, None)
    if keep(row, b):
        rows[cid] = row
    return dict(row, updatedAt=iso(row['updatedAt']))


def near_end(r):
    pos, dur = int(r.get('positionSeconds') or 0), int(r.get('durationSeconds') or 0)
    return pos < 8 or dur > 0 and (pos >= dur - 30 or pos / dur >= 0.92)


def listing(table, u):
    return [dict(r, updatedAt=iso(r['updatedAt'])) for r in sorted(table.get(u['id'], {}).values(), key=lambda r: -r['updatedAt'])]


def admin(u):
    need(u['role'] == 'ADMIN', 403, 'Solo el administrador puede hacer esto')


def create_user(b):
    username, email, pw = body_str(b, 'username').lower(), body_str(b, 'email').lower(), b.get('password') or ''
    need(re.fullmatch(r'[a-z0-9._-]{3,32}', username), 400, 'Usuario no válido (3 a 32 letras o números)')
    need(len(pw) >= 4, 400, 'La contraseña debe tener al menos 4 caracteres')
    need(all(username != x['username'] and email != x['email'] for x in USERS.values()), 409, 'Ese usuario ya existe')
    n = dict(id='u-' + secrets.token_hex(4), username=username, email=email or f'{username}@reelplay.local',
             displayName=body_str(b, 'displayName') or username, password=pw, role='MEMBER', status='ACTIVE',
             createdAt=time.time())
    USERS[n['id']] = n
    return {'user': user_json(n)}


def target_user(uid):
    need(uid in USERS, 404, 'Cuenta no encontrada')
    return USERS[uid]


def grant(b, trial):
    t = target_user(body_str(b, 'userId'))
    if trial:
        hours = b.get('hours')
        need(isinstance(hours, int) and 1 <= hours <= 24 * 31, 400, 'Horas de prueba no válidas')
        return membership_json(add_membership(t['id'], 'TRIAL', time.time() + hours * 3600))
    return membership_json(add_membership(t['id'], 'MONTH', time.time() + 30 * 86400))


def revoke(mid):
    m = next((m for m in MEMBERSHIPS if m['id'] == mid), None)
    need(m is not None, 404, 'Membresía no encontrada')
    m['status'], m['endsAt'] = 'SUSPENDED', min(m['endsAt'], time.time())
    return membership_json(m)


def membership_json(m):
    return {ID: m['id'], 'userId': m['userId'], 'kind': m['kind'], 'status': m_status(m),
            'createdAt': iso(m['createdAt']), 'endsAt': iso(m['endsAt'])}


def delete_user(me, uid):
    t = target_user(uid)
    need(t['id'] != me['id'], 400, 'No puedes borrar tu propia cuenta')
    del USERS[t['id']]
    return {'deleted': True}


def set_status(me, uid, b):
    t, status = target_user(uid), body_str(b, 'status')
    need(status in ('ACTIVE', 'SUSPENDED'), 400, 'Estado no válido')
    need(t['id'] != me['id'] or status == 'ACTIVE', 400, 'No puedes suspender tu propia cuenta')
    t['status'] = status
    return user_json(t)


def pair(u, b):
    code = body_str(b, 'code').upper().replace(' ', '')
    need(re.fullmatch(r'[A-Z0-9-]{4,12}', code), 400, 'Código de vinculación no válido')
    PAIR[code] = (u['id'], time.time() + CFG['pairCodeMinutes'] * 60)
    return {'code': code, 'approved': True, 'expiresAt': iso(PAIR[code][1])}


def xt(q, base):
    one = lambda k: q.get(k, [''])[0]
    groups = XT.get(one('kind'), {})
    if one('groups'):
        return {'groups': [{'name': g, 'count': len(items)} for g, items in groups.items()]}
    if one('search'):
        words = norm(one('search')).split()
        return {'items': [xt_json(i, base) for items in groups.values() for i in items if all(w in norm(i['title']) for w in words)]}
    return {'items': [xt_json(i, base) for i in groups.get(one('group'), [])]}


def ingest(sid):
    s = XT_BY_ID.get(sid)
    need(s is not None and s['shape'], 404, 'Serie no encontrada')
    seasons = episodes_of({'id': sid, 'seasons': s['shape']})
    for season in seasons:
        for e in season['episodes']:
            XT_EPISODES[e[ID]] = sid
    return {ID: sid, 'title': s['title'], 'seasons': seasons}


def report(b):
    cid = body_str(b, ID)
    need(find_channel(cid)[1] is not None, 404, 'Canal no encontrado')
    REPORTS[cid] = REPORTS.get(cid, 0) + 1
    return {ID: cid, 'reports': REPORTS[cid]}


def live_media(path, q, base):
    check_signed(path, q)
    m = re.fullmatch(r'/live/(play|playlist|item)/([^/]+?)(?:\.m3u|/(\d+))?', path)
    g, ch = find_channel(m.group(2)) if m else (None, None)
    need(ch is not None and 'dead' not in ch[2:] and REPORTS.get(ch[0], 0) < CFG['deadAfterReports'], 404, 'Señal no disponible')
    if m.group(1) == 'playlist':
        uid = q['u'][0]
        lines = ['#EXTM3U'] + [f"#EXTINF:-1,{ch[1]} {n}\n{base}/api/v1{sign(f'/live/item/{ch[0]}/{n}', uid)}" for n in (1, 2, 3)]
        return reply(200, ('\n'.join(lines) + '\n').encode(), 'audio/x-mpegurl')
    data, ctype = media(path)
    return reply(200, data, ctype)


def route(method, path, q, headers, b, base):
    """Returns the reply's data; raises ApiError. Paths are the part after /api/v1."""
    if method == 'GET' and path.startswith('/posters/') and path.endswith('.png'):
        return reply(200, png(path[9:-4]), 'image/png')
    if method == 'GET' and re.fullmatch(r'/app-update/[\w.-]+\.apk', path):
        return reply(200, apk(), 'application/vnd.android.package-archive')
    if method == 'GET' and path.startswith('/stream/'):
        check_signed(path, q)
        data, ctype = media(path)
        return reply(200, data, ctype)
    if method == 'GET' and path.startswith('/live/') and path.split('/')[2] in ('play', 'playlist', 'item'):
        return live_media(path, q, base)
    open_routes = {('GET', '/app-update'): lambda: app_update(q, base), ('POST', '/auth/login'): lambda: login(b),
                   ('POST', '/auth/redeem'): lambda: redeem(b), ('POST', '/auth/refresh'): lambda: refresh(b)}
    if (method, path) in open_routes:
        return open_routes[(method, path)]()
    u = authed(headers)
    seg = path.strip('/').split('/')
    match (method, seg):
        case ('GET', ['']):
            return {'user': user_json(u), 'membership': plan(u)}
        case ('GET', ['catalog']):
            return {'movies': [movie_json(m) for m in MOVIES.values()],
                    'series': [{ID: s['id'], 'title': s['title'], 'year': s['year'], 'synopsis': s['synopsis'],
                                'genres': s['genres'], 'posterUrl': f"/posters/{s['id']}.png", 'seasons': s['seasons']}
                               for s in SERIES.values()]}
        case ('GET', ['catalog', 'xt']):
            return xt(q, base)
        case ('POST', ['catalog', 'xt', 'series', sid, 'ingest']):
            return ingest(sid)
        case ('GET', ['progress']):
            return listing(PROGRESS, u)
        case ('GET', ['progress', ('movies' | 'episodes') as kind, cid]):
            row = PROGRESS.get(u['id'], {}).get(cid, {})
            return {'contentKind': 'MOVIE' if kind == 'movies' else 'EPISODE', 'contentId': cid,
                    'positionSeconds': row.get('positionSeconds', 0), 'durationSeconds': row.get('durationSeconds', 0)}
        case ('PUT', ['progress']):
            return content_row(PROGRESS, u, b, lambda r, b: not near_end(r))
        case ('GET', ['me', 'list']):
            return listing(MYLIST, u)
        case ('PUT', ['me', 'list']):
            return content_row(MYLIST, u, b, lambda r, b: b.get('inList') is True)
        case ('GET', ['me', 'reactions']):
            return listing(REACTIONS, u)
        case ('PUT', ['me', 'reactions']):
            need(b.get('value') in (-1, 0, 1), 400, 'Valor no válido')
            return content_row(REACTIONS, u, b, lambda r, b: b['value'] != 0)
        case ('POST', ['pair', 'approve']):
            return pair(u, b)
        case ('POST', ['playback', ('movies' | 'episodes') as kind, cid]):
            return playback(u, kind, cid)
        case ('GET', ['live', 'channels']):
            return live_channels(u, q, base)
        case ('GET', ['live', 'epg']):
            return guide()
        case ('GET', ['event-feeds']):
            return event_feeds()
        case ('POST', ['live', 'adult-unlock']):
            return {ID: body_str(b, 'pin') == CFG['adultPin']}
        case ('POST', ['live', 'report']):
            return report(b)
        case (_, ['admin', *rest]):
            admin(u)
            match (method, rest):
                case ('GET', ['users']):
                    return [user_json(x) for x in USERS.values()]
                case ('POST', ['users']):
                    return create_user(b)
                case ('DELETE', ['users', uid]):
                    return delete_user(u, uid)
                case ('PATCH', ['users', uid]):
                    return set_status(u, uid, b)
                case ('GET', ['memberships']):
                    return [membership_json(m) for m in MEMBERSHIPS if m['userId'] in USERS]
                case ('POST', ['memberships', 'trial']):
                    return grant(b, trial=True)
                case ('POST', ['memberships', 'grant']):
                    return grant(b, trial=False)
                case ('POST', ['memberships', mid, 'revoke']):
                    return revoke(mid)
    raise ApiError(404, f'Ruta no encontrada: {method} /api/v1{path}')


def handle(method, host, path, query, headers, body):
    if not (path == '/api/v1' or path.startswith('/api/v1/')):
        return reply(404, {'error': {'message': 'Not found'}})
    try:
        b = json.loads(body or b'{}') if method in ('POST', 'PUT', 'PATCH', 'DELETE') else {}
        need(isinstance(b, dict), 400, 'Cuerpo JSON no válido')
    except ValueError:
        return reply(400, {'error': {'message': 'Cuerpo JSON no válido'}})
    try:
        with LOCK:
            out = route(method, path[len('/api/v1'):], parse_qs(query), headers, b, f'https://{host}')
        if isinstance(out, tuple):
            return out
        return reply(201 if method == 'POST' and path.endswith('/admin/users') else 200, {'data': out})
    except ApiError as e:
        return reply(e.status, {'error': {'message': e.message}})
