"""Stand-in for TheSportsDB (www.thesportsdb.com, v1 JSON API, key 123) and ESPN's site API (site.api.espn.com),
written from the app's calls alone (data/ReelplayApi.kt: loadSportEvents, loadLeagueTable*, loadEspnTable,
loadEspnBroadcast). Nothing is canned: the leagues and teams of data/sports.json play a computed schedule, two
matches per league every day (kick-off hours from the data, UTC), so there are events today and tomorrow; finished
matches get scores from a hash of their id, and tables are the sums of a season's finished matches.
"""
import datetime as dt
import re
from urllib.parse import parse_qs

from common import digest, load, png, reply

LEAGUES = load('sports.json')['leagues']
BY_SLUG = {v['espn']: k for k, v in LEAGUES.items()}
UTC = dt.timezone.utc
EPOCH = dt.date(2024, 1, 1)
MATCH = dt.timedelta(hours=2)


def slug(name):
    return re.sub(r'[^a-z0-9]+', '-', name.lower()).strip('-')


def badge(team):
    return f'https://www.thesportsdb.com/images/media/team/badge/{slug(team)}.png'


def season_of(lid, day):
    start = LEAGUES[lid]['seasonStart']
    if start == '01-01':
        return str(day.year)
    y = day.year if day.strftime('%m-%d') >= start else day.year - 1
    return f'{y}-{y + 1}'


def season_days(lid, season):
    """First and last day of a season named like the ones season_of gives, or None."""
    m = re.fullmatch(r'(\d{4})(?:-(\d{4}))?', season or '')
    if not m:
        return None
    first = dt.date.fromisoformat(f"{m.group(1)}-{LEAGUES[lid]['seasonStart']}")
    last = dt.date(first.year + 1, first.month, first.day) - dt.timedelta(days=1)
    return (first, last) if season_of(lid, first) == season else None


def matches(lid, day):
    """The day's two matches of a league: a round robin (circle method) walked one round a day."""
    lg = LEAGUES[lid]
    teams, n, k = lg['teams'], len(lg['teams']), (day - EPOCH).days
    rnd, cycle = k % (n - 1), k // (n - 1)
    ring = teams[1:][rnd:] + teams[1:][:rnd]
    pairs = [(teams[0], ring[-1])] + [(ring[i], ring[-2 - i]) for i in range(n // 2 - 1)]
    out = []
    for i, hour in enumerate(lg['hours']):
        home, away = pairs[(cycle % 2) * 2 + i]
        if cycle % 4 >= 2:
            home, away = away, home
        kick = dt.datetime(day.year, day.month, day.day, hour, tzinfo=UTC)
        out.append((f'{lid}{day:%Y%m%d}{i}', home, away, kick))
    return out


def score(eid, kick, now):
    """(home, away, status) at `now`: nothing before kick-off, a growing score while it runs, then the final."""
    if now < kick:
        return None, None, 'Not Started'
    h = digest(eid)
    part = min(1.0, (now - kick) / MATCH)
    home, away = int(h[0] % 4 * part), int(h[1] % 3 * part)
    return home, away, 'Match Finished' if part >= 1 else ('1H' if part < 0.5 else '2H')


def event(lid, day, i, now):
    eid, home, away, kick = matches(lid, day)[i]
    lg = LEAGUES[lid]
    hs, as_, status = score(eid, kick, now)
    first = season_days(lid, season_of(lid, day))[0]
    e = {'idEvent': eid, 'strEvent': f'{home} vs {away}', 'strSport': 'Soccer', 'idLeague': lid,
         'strLeague': lg['name'], 'strSeason': season_of(lid, day), 'strRound': str((day - first).days // 7 + 1),
         'strHomeTeam': home, 'strAwayTeam': away, 'dateEvent': day.isoformat(), 'strTime': kick.strftime('%H:%M:%S'),
         'strTimestamp': kick.strftime('%Y-%m-%dT%H:%M:%SZ'), 'strStatus': status,
         'strHomeTeamBadge': badge(home), 'strAwayTeamBadge': badge(away),
         'strThumb': f'https://www.thesportsdb.com/images/media/event/thumb/{eid}.png'}
    if hs is not None:
        e['intHomeScore'], e['intAwayScore'] = str(hs), str(as_)
    return e


def day_events(day, now, leagues=None):
    return [event(lid, day, i, now) for lid in (leagues or LEAGUES) for i in range(len(LEAGUES[lid]['hours']))]


def table(lid, season, now):
    """Standings of a season from its finished matches; None for an unknown league or a season not started."""
    days = season_days(lid, season) if lid in LEAGUES else None
    if not days or days[0] > now.date():
        return None
    rows = {t: dict(team=t, played=0, win=0, draw=0, loss=0, gf=0, ga=0, form='') for t in LEAGUES[lid]['teams']}
    day = days[0]
    while day <= min(days[1], now.date()):
        for eid, home, away, kick in matches(lid, day):
            hs, as_, status = score(eid, kick, now)
            if status != 'Match Finished':
                continue
            for team, gf, ga in ((home, hs, as_), (away, as_, hs)):
                r = rows[team]
                res = 'win' if gf > ga else 'loss' if gf < ga else 'draw'
                r['played'] += 1
                r[res] += 1
                r['gf'] += gf
                r['ga'] += ga
                r['form'] = ('W' if gf > ga else 'L' if gf < ga else 'D') + r['form'][:4]
        day += dt.timedelta(days=1)
    for r in rows.values():
        r['points'], r['diff'] = 3 * r['win'] + r['draw'], r['gf'] - r['ga']
    return sorted(rows.values(), key=lambda r: (-r['points'], -r['diff'], -r['gf'], r['team']))


def sportsdb(path, q, now):
    one = lambda k: q.get(k, [''])[0]
    today = now.date()
    if path.endswith('/eventsday.php'):
        try:
            day = dt.date.fromisoformat(one('d'))
        except ValueError:
            return reply(200, {'events': None})
        ok = one('s') in ('', 'Soccer')
        return reply(200, {'events': (day_events(day, now) or None) if ok else None})
    if path.endswith(('/eventsnextleague.php', '/eventspastleague.php')):
        lid = one('id')
        if lid not in LEAGUES:
            return reply(200, {'events': None})
        nxt = 'next' in path
        found, day = [], today
        while len(found) < 5 and abs((day - today).days) < 60:
            evs = [e for e in day_events(day, now, [lid]) if (e['strStatus'] != 'Match Finished') == nxt]
            found += evs if nxt else evs[::-1]
            day += dt.timedelta(days=1 if nxt else -1)
        return reply(200, {'events': found[:5]})
    if path.endswith('/lookuptable.php'):
        lid = one('l')
        season = one('s') or (season_of(lid, today) if lid in LEAGUES else '')
        rows = table(lid, season, now) if LEAGUES.get(lid, {}).get('sportsdbTable', True) else None  # free key: not every league
        if rows is None:
            return reply(200, {'table': None})
        return reply(200, {'table': [{
            'idStanding': f'{lid}{season}{i}', 'intRank': i + 1, 'strTeam': r['team'], 'strBadge': badge(r['team']),
            'idLeague': lid, 'strLeague': LEAGUES[lid]['name'], 'strSeason': season, 'strForm': r['form'],
            'intPlayed': r['played'], 'intWin': r['win'], 'intDraw': r['draw'], 'intLoss': r['loss'],
            'intGoalsFor': r['gf'], 'intGoalsAgainst': r['ga'], 'intGoalDifference': r['diff'],
            'intPoints': r['points']} for i, r in enumerate(rows)]})
    if path.startswith('/images/') and path.endswith('.png'):
        return reply(200, png(path, 64, 64), 'image/png')
    return reply(404, {'error': 'not found'})


def espn(path, q, now):
    m = re.fullmatch(r'/apis/(?:v2|site/v2)/sports/soccer/([^/]+)/(standings|scoreboard)', path)
    lid = BY_SLUG.get(m.group(1)) if m else None
    if lid is None:
        return reply(404, {'code': 404, 'message': 'Not Found'})
    if m.group(2) == 'standings':
        season = season_of(lid, now.date())
        rows = table(lid, season, now) or []
        stat = lambda n, v: {'name': n, 'value': float(v)}
        return reply(200, {'name': LEAGUES[lid]['name'], 'children': [{'name': season, 'standings': {'entries': [{
            'team': {'displayName': r['team'], 'logos': [{'href': badge(r['team'])}]},
            'stats': [stat('gamesPlayed', r['played']), stat('wins', r['win']), stat('ties', r['draw']),
                      stat('losses', r['loss']), stat('pointsFor', r['gf']), stat('pointsAgainst', r['ga']),
                      stat('pointDifferential', r['diff']), stat('points', r['points'])]} for r in rows]}}]})
    dates = q.get('dates', [''])[0]
    day = dt.datetime.strptime(dates, '%Y%m%d').date() if re.fullmatch(r'\d{8}', dates) else now.date()
    tv = LEAGUES[lid]['tv']
    events = []
    for eid, home, away, kick in matches(lid, day):
        hs, as_, status = score(eid, kick, now)
        state = 'pre' if status == 'Not Started' else 'post' if status == 'Match Finished' else 'in'
        events.append({'id': eid, 'name': f'{away} at {home}', 'date': kick.strftime('%Y-%m-%dT%H:%MZ'),
                       'competitions': [{
                           'status': {'type': {'state': state, 'completed': state == 'post'}},
                           'competitors': [{'homeAway': side, 'score': '' if s is None else str(s),
                                            'team': {'displayName': team, 'logo': badge(team)}}
                                           for side, team, s in (('home', home, hs), ('away', away, as_))],
                           'broadcasts': [{'market': 'national', 'names': tv}],
                           'geoBroadcasts': [{'media': {'shortName': name}} for name in tv]}]})
    return reply(200, {'leagues': [{'name': LEAGUES[lid]['name']}], 'events': events})


def handle(method, host, path, query, headers, body):
    now = dt.datetime.now(UTC)
    q = parse_qs(query)
    if method not in ('GET', 'HEAD'):
        return reply(405, {'error': 'method not allowed'})
    return espn(path, q, now) if host == 'site.api.espn.com' else sportsdb(path, q, now)
