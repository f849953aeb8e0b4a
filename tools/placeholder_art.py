#!/usr/bin/env python3
"""Writes placeholder art: one solid shape per drawable that the code names (R.drawable.NAME) and
src/main/res does not hold yet. Not the real art, which this copy of the app lacks. The colour comes
from the name, so different things look different; icons are ovals, everything else a rectangle.
Usage: python3 tools/placeholder_art.py   (from the project folder; writes only missing files)"""
import glob, hashlib, os, re, struct, zlib

SRC, RES = 'src/main/java', 'src/main/res'

def png(path, w, h, rgba_at):
    rows = b''.join(b'\0' + b''.join(bytes(rgba_at(x, y)) for x in range(w)) for y in range(h))
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def colour(name):
    d = hashlib.md5(name.encode()).digest()
    return (64 + d[0] % 160, 64 + d[1] % 160, 64 + d[2] % 160, 255)

def shape(name):
    w, h = (48, 48) if 'icon' in name or 'avatar' in name else (96, 48)
    c, clear = colour(name), (0, 0, 0, 0)
    if w == h:  # oval
        return w, h, lambda x, y: c if (x - 23.5) ** 2 + (y - 23.5) ** 2 <= 24 ** 2 else clear
    return w, h, lambda x, y: c

names = set()
for path in glob.glob(SRC + '/**/*.*', recursive=True):
    names.update(re.findall(r'\bR\.drawable\.(\w+)', open(path, encoding='utf-8', errors='replace').read()))
os.makedirs(RES + '/drawable', exist_ok=True)
for name in sorted(names):
    if glob.glob(RES + '/drawable*/' + name + '.*'):
        continue
    png(RES + '/drawable/' + name + '.png', *shape(name))
    print('wrote', name)
