# Maakt top25.sqlitedb: een Locus/RMaps-kaart met een paar effen PNG-tegels rond de demoprojecten
# (tiles(x,y,z,s,image) met z = 17 - zoom; info(minzoom,maxzoom,copyright)).
# Gebruik: python3 top25.py   (schrijft top25.sqlitedb naast dit script)
import math, os, sqlite3, struct, zlib

def png(r, g, b):
    raw = b"".join(b"\x00" + bytes((r, g, b)) * 256 for _ in range(256))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 8, 2, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")

def tile(lon, lat, zoom):
    n = 2 ** zoom
    y = (1 - math.asinh(math.tan(math.radians(lat))) / math.pi) / 2 * n
    return int((lon + 180) / 360 * n), int(y)

path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "top25.sqlitedb")
if os.path.exists(path):
    os.remove(path)
db = sqlite3.connect(path)
db.execute("CREATE TABLE tiles (x int, y int, z int, s int, image blob, PRIMARY KEY (x,y,z,s))")
db.execute("CREATE TABLE info (minzoom int, maxzoom int, copyright text)")
colours = {13: (200, 230, 200), 14: (230, 230, 200), 15: (200, 220, 240)}
for zoom, colour in colours.items():
    x0, y0 = tile(5.59, 52.00, zoom)
    x1, y1 = tile(5.63, 51.97, zoom)
    for x in range(x0, x1 + 1):
        for y in range(y0, y1 + 1):
            db.execute("INSERT INTO tiles VALUES (?,?,?,0,?)", (x, y, 17 - zoom, png(*colour)))
db.execute("INSERT INTO info VALUES (?,?,?)", (17 - 15, 17 - 13, "Demokaart"))
db.commit()
db.close()
