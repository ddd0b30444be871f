"""Shared bits of the stand-ins in stubs/: data files, JSON replies, tiny PNG and WAV media made on the fly."""
import hashlib, json, math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, 'data', name), encoding='utf-8') as f:
        return json.load(f)


def digest(text):
    return hashlib.sha256(text.encode()).digest()


def reply(status, obj, ctype='application/json; charset=utf-8'):
    body = obj if isinstance(obj, bytes) else json.dumps(obj, ensure_ascii=False).encode()
    return status, ctype, body


def png(key, w=120, h=180):
    """A small valid PNG: a vertical gradient whose colours come from the key."""
    d = digest(key)
    rows = b''.join(b'\x00' + bytes(int(c * (0.45 + 0.55 * y / h)) for c in d[:3]) * w for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def media(key, seconds=6, rate=8000):
    """Stream bytes: the app's own raw intro video when the build made one, else a short PCM WAV tone."""
    raw = os.path.join(HERE, '..', 'src', 'main', 'res', 'raw')
    for name in sorted(os.listdir(raw)) if os.path.isdir(raw) else []:
        if name.startswith('intro_tv') and os.path.getsize(os.path.join(raw, name)) > 0:
            with open(os.path.join(raw, name), 'rb') as f:
                return f.read(), 'video/mp4' if name.endswith('.mp4') else 'application/octet-stream'
    freq = 220 + digest(key)[0] * 2
    pcm = bytes(128 + int(60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(seconds * rate))
    head = b'RIFF' + struct.pack('<I', 36 + len(pcm)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
    return head + b'data' + struct.pack('<I', len(pcm)) + pcm, 'audio/wav'
