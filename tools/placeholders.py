#!/usr/bin/env python3
"""Writes the placeholder art the code names: one plain solid shape per PNG (drawables under
src/main/res/drawable, attribute and log icons under src/main/assets), plus the two state-list
drawables of the hemisphere toggle. Colours tell the things and states apart; nothing is copied
from anywhere. Run from anywhere: python3 tools/placeholders.py"""
import colorsys, math, os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main')
RES = os.path.join(ROOT, 'res', 'drawable')
ASSETS = os.path.join(ROOT, 'assets')


def rgb(c):
    """'#rrggbb' or '#aarrggbb' to (r, g, b, a)."""
    c = c.lstrip('#')
    a = int(c[:2], 16) if len(c) == 8 else 255
    return tuple(int(c[-6:][i:i + 2], 16) for i in (0, 2, 4)) + (a,)


def hue(i, n, s=0.75, v=0.85):
    return '#%02x%02x%02x' % tuple(int(x * 255) for x in colorsys.hsv_to_rgb(i / n, s, v))


def rot(u, v, deg):
    a = math.radians(deg)
    return u * math.cos(a) + v * math.sin(a), -u * math.sin(a) + v * math.cos(a)


def tri(u, v, p):  # triangle pointing p degrees clockwise from up
    u, v = rot(u, v, p or 0)
    return -0.9 <= v <= 0.7 and abs(u) <= (v + 0.9) * 0.5


# Shapes take coordinates relative to the centre, scaled so the shorter half-side is 1.
SHAPES = {
    'circle': lambda u, v, p: u * u + v * v <= (p or 0.9) ** 2,
    'square': lambda u, v, p: max(abs(u), abs(v)) <= 0.8,
    'diamond': lambda u, v, p: abs(u) + abs(v) <= 0.95,
    'hexagon': lambda u, v, p: abs(v) <= 0.8 and abs(u) + abs(v) * 0.577 <= 0.95,
    'tri': tri,
    'plus': lambda u, v, p: min(abs(u), abs(v)) <= 0.3 and max(abs(u), abs(v)) <= 0.85,
    'cross': lambda u, v, p: SHAPES['plus'](*rot(u, v, 45), p),
    'ring': lambda u, v, p: p <= math.hypot(u, v) <= 1.0,
    'dot': lambda u, v, p: (u - 0.5) ** 2 + (v - 0.5) ** 2 <= 0.2,  # corner mark over a pin
    'drop': lambda u, v, p: u * u + v * v <= 0.64 or (-1 <= v <= 0 and abs(u) <= 0.8 * (v + 1)),
    # pin: round head of radius 1 at the centre, point p below it (centre set by the caller)
    'pin': lambda u, v, p: u * u + v * v <= 1 or (0 <= v <= p and abs(u) <= 1 - v / p),
}


def png(path, w, h, inside, color, cy=None):
    """Renders one shape with 4x4 supersampling and writes an RGBA PNG."""
    r, g, b, a = rgb(color)
    s, cx, cy = min(w, h) / 2, w / 2, h / 2 if cy is None else cy
    rows = []
    for y in range(h):
        row = bytearray(b'\0')
        for x in range(w):
            n = sum(inside((x + (i + .5) / 4 - cx) / s, (y + (j + .5) / 4 - cy) / s, x + i / 4, y + j / 4)
                    for i in range(4) for j in range(4))
            row += bytes((r, g, b, a * n // 16))
        rows.append(bytes(row))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(b''.join(rows), 9)) + chunk(b'IEND', b''))


def shape(path, name, size, color, param=None):
    f = SHAPES[name]
    png(path, size, size, lambda u, v, x, y: f(u, v, param), color)


def bar(path, w, h, frac, color, vertical=False):
    """Left-aligned horizontal bar (or bottom-aligned vertical bar) filling frac of the length."""
    if vertical:
        inside = lambda u, v, x, y: y >= h * (1 - frac) and abs(u) <= 0.4
    else:
        inside = lambda u, v, x, y: x <= w * frac and 1 <= y < h - 1
    png(path, w, h, inside, color)


def rect(path, color):  # solid background, stretched by the view
    png(path, 16, 16, lambda u, v, x, y: True, color)


D = lambda n: os.path.join(RES, n + '.png')

# --- drawables: name -> (shape, size, colour[, param]) ---------------------------------------
CACHES = {  # cache types: circles (getIcon 24px, getBigIcon 64px)
    'trad': '#2e7d32', 'mult': '#ef6c00', 'myst': '#1565c0', 'myst_solved': '#26c6da',
    'letter': '#7b1fa2', 'wig': '#c0ca33', 'event': '#d32f2f', 'earth': '#795548',
    'virt': '#ec407a', 'wcam': '#263238', 'lab': '#fbc02d', 'dummy': '#bdbdbd'}
WPTS = {  # waypoint types: squares
    'final': '#d50000', 'parking': '#1e88e5', 'qta': '#ffb300', 'reference': '#43a047',
    'stage': '#f4511e', 'trailhead': '#8d6e63'}
GS = {  # other point categories: hexagons
    'civil': '#0277bd', 'gen': '#ff7043', 'historical': '#8e24aa', 'military': '#4e342e',
    'natural': '#558b2f', 'technical': '#546e7a'}
ICONS = {
    'ic_cache_found': ('diamond', 24, '#ffeb3b'), 'ic_cache_own': ('plus', 24, '#00bfa5'),
    'ic_waymark': ('tri', 24, '#ad1457'), 'ic_waymark64': ('tri', 64, '#ad1457'),
    'ic_wpt_visited': ('dot', 24, '#212121'),
    'ic_arrow_none': ('circle', 24, '#9e9e9e', 0.4),
    'ic_led_gray': ('circle', 24, '#9e9e9e'), 'ic_led_green': ('circle', 24, '#00c853'),
    'ic_led_yellow': ('circle', 24, '#ffd600'),
    'ic_wifi_logo': ('diamond', 32, '#0288d1'), 'ic_folder': ('square', 24, '#ffca28'),
    'ic_file': ('diamond', 24, '#90a4ae'), 'ic_cache_attach': ('plus', 24, '#7e57c2'),
    'ic_btn_round_more_normal': ('plus', 24, '#757575'),
    'notif_icon': ('circle', 24, '#ffffff', 0.5),
    'cps_bg': ('drop', 200, '#b0bec5'), 'cps_frame': ('ring', 200, '#455a64', 0.92),
    'ic_hemisphere_ns_on': ('tri', 42, '#43a047', 0), 'ic_hemisphere_ns_off': ('tri', 42, '#e53935', 180),
    'ic_hemisphere_ew_on': ('tri', 42, '#fb8c00', 90), 'ic_hemisphere_ew_off': ('tri', 42, '#8e24aa', 270),
}
for k, c in CACHES.items():
    ICONS['ic_cache_' + k], ICONS['ic_cache64_' + k] = ('circle', 24, c), ('circle', 64, c)
for k, c in WPTS.items():
    ICONS['ic_wpt_' + k], ICONS['ic_wpt_%s64' % k] = ('square', 24, c), ('square', 64, c)
for k, c in GS.items():
    ICONS['ic_gs_%s32' % k], ICONS['ic_gs_%s64' % k] = ('hexagon', 32, c), ('hexagon', 64, c)
for i, d in enumerate(['n', 'ne', 'e', 'se', 's', 'sw', 'w', 'nw']):
    ICONS['ic_arrow_' + d] = ('tri', 24, '#1e88e5', i * 45)
CYCLE = ['circle', 'square', 'diamond', 'hexagon', 'tri']
GROUPS = [  # (names, size): distinct hue and shape each
    (['ic_mm_' + n for n in 'about cipher filter gc_api gps import last_caches map pending_logs search '
      'settings sync track_manager trackables wpts'.split()], 32),
    (['ic_det_' + n for n in 'main listing wpts compass map my_log logs gallery tags'.split()]
     + ['ic_flt_ctype', 'ic_flt_stars', 'ic_gps_trip', 'ic_gps_gps', 'ic_gps_averaging', 'ic_tb_other'], 32),
    (['icon_smile'] + ['icon_smile_' + n for n in '8ball angry approve big blackeye blush clown cool dead '
      'dissapprove evil kisses question sad shock shy sleepy tongue wink'.split()], 32),
]
for names, size in GROUPS:
    for i, n in enumerate(names):
        ICONS[n] = (CYCLE[i % len(CYCLE)], size, hue(i, len(names)))

for n, (sh, size, col, *par) in ICONS.items():
    shape(D(n), sh, size, col, *par)

# map markers: a pin whose head holds the 24/32px type icon
for n, c in {'baloon': '#ffffff', 'baloon_final': '#ef5350', 'baloon_fnd_own': '#ffee58',
             'baloon_disabled': '#9e9e9e', 'baloon_archived': '#212121'}.items():
    png(D(n), 36, 44, lambda u, v, x, y: SHAPES['pin'](u, v, (44 - 18) / 18), c, cy=18)

# difficulty/terrain 1.0..5.0: bar length and green-to-red colour; sizes: bar length and colour
for i, r in enumerate(range(10, 55, 5)):
    bar(D('ic_stars%d' % r), 50, 12, r / 50, hue(8 - i, 24, 0.8, 0.9))
for k, (frac, c) in {'m': (0.15, '#26a69a'), 's': (0.35, '#42a5f5'), 'r': (0.55, '#5c6bc0'),
                     'l': (0.8, '#ab47bc'), 'o': (1, '#ffa726'), 'nc': (1, '#bdbdbd')}.items():
    bar(D('ic_size_' + k), 40, 12, frac, c)
# notification small icons: bar height grows with the remaining distance 50..500 m
for i, d in enumerate([50, 100, 200, 300, 400, 500]):
    bar(D('notif_icon%d' % d), 24, 24, (i + 1) / 6, '#ffffff', vertical=True)

# button backgrounds: translucent, so theme text stays readable on light and dark windows
for n, c in {'menu_button_normal': '#403f51b5', 'menu_button_pressed': '#80ff9800',
             'handle_collapsed_background': '#60808080', 'handle_collapsed_focused': '#80ff9800',
             'handle_expanded_background': '#702196f3'}.items():
    rect(D(n), c)

SELECTOR = '''<?xml version="1.0" encoding="utf-8"?>
<selector xmlns:android="http://schemas.android.com/apk/res/android">
    <item android:state_%s="true" android:drawable="@drawable/%s" />
    <item android:drawable="@drawable/%s" />
</selector>
'''
for n, state, on, off in [('ic_hemisphere_ew', 'checked', '_on', '_off'), ('ic_hemisphere_ns', 'checked', '_on', '_off'),
                          ('menu_button', 'pressed', '_pressed', '_normal')]:
    with open(os.path.join(RES, n + '.xml'), 'w') as f:
        f.write(SELECTOR % (state, n + on, n + off))

# --- assets ----------------------------------------------------------------------------------
# attr/<name>-yes.png (circle) and -no.png (cross), one hue per attribute (GeoAttribute ids 1..72)
ATTRS = ('dogs fee rappelling boat scuba kids onehour scenic hiking climbing wading swimming available '
         'night winter cactus poisonoak dangerousanimals ticks mine cliff hunting danger wheelchair parking '
         'public water restrooms phone picnic camping bicycles motorcycles quads jeeps snowmobiles horses '
         'campfires thorn stealth stroller firstaid cow flashlight landf rv field_puzzle uv snowshoes skiis '
         's-tool nightcache parkngrab abandonedbuilding hike_short hike_med hike_long fuel food '
         'wirelessbeacon partnership seasonal touristok treeclimbing frontyard teamwork geotour bonuscache '
         'powertrail challengecache hqsolutionchecker').split()
for i, a in enumerate(ATTRS):
    for yn, sh in (('yes', 'circle'), ('no', 'cross')):
        shape(os.path.join(ASSETS, 'attr', '%s-%s.png' % (a, yn)), sh, 32, hue(i, len(ATTRS)))

# logs/icon_log_NN.png per API log type id (GeoLog.getLogType), logs/icon_note.png for no type
LOGS = {
    '02': ('circle', '#43a047'), '03': ('circle', '#1e88e5'), '04': ('square', '#9e9e9e'),
    '05': ('square', '#424242'), '06': ('square', '#000000'), '07': ('tri', '#e53935'),
    '09': ('circle', '#ba68c8'), '10': ('circle', '#8e24aa'), '11': ('circle', '#00897b'),
    '12': ('square', '#aed581'), '13': ('diamond', '#fb8c00'), '14': ('diamond', '#6d4c41'),
    '15': ('diamond', '#00acc1'), '16': ('tri', '#d81b60'), '18': ('square', '#3949ab'),
    '19': ('diamond', '#fdd835'), '22': ('hexagon', '#ffb300'), '23': ('hexagon', '#7cb342'),
    '24': ('hexagon', '#039be5'), '25': ('hexagon', '#c62828'), '45': ('tri', '#f4511e'),
    '46': ('tri', '#c0ca33'), '47': ('plus', '#546e7a'), '48': ('diamond', '#2e7d32'),
    '69': ('plus', '#8d6e63'), '70': ('plus', '#26a69a'), '74': ('circle', '#ad1457'),
    '75': ('diamond', '#4fc3f7'), 'note': ('square', '#cfd8dc')}
for k, (sh, c) in LOGS.items():
    shape(os.path.join(ASSETS, 'logs', 'icon_note.png' if k == 'note' else 'icon_log_%s.png' % k), sh, 24, c)
