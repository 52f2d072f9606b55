"""Sprite chunk writer (format: the top comment of src/main/java/Sprite.java). Images are blank
placeholders; sizes, positions, frames and animations are real. Used by make_resources.py."""
import struct


def img(module, x=0, y=0, flip=0):
    """Image part: draws module `module` with its top-left at (x, y); flip=1 mirrors it."""
    return (0, module, flip, x, y, None, None)


def box(kind, x, y, w, h, flags=0):
    """Rect part (not drawn): kind 1 = body box / anchor, 2 = strike box; flags = free marker."""
    return (kind, 0, flags, x, y, w, h)


def sprite_chunk(modules, frames, anims, palettes=1, metrics=(0, 0, 0), mirrored=()):
    """modules: [(w, h)]; frames: [[part, ...]] (parts from img()/box());
    anims: [[frame or (frame, ticks), ...]] (1 tick = 41 ms, default 1);
    palettes: palette count (>= 1); metrics: bytes (fonts: line height, no-glyph advance, spacing);
    mirrored: indices of frames drawn mirrored. Returns bytes."""
    assert 1 <= palettes <= 255 and len(metrics) >= 3
    out = bytearray(struct.pack('<BB', palettes, len(metrics)) + bytes(metrics))
    out += struct.pack('<H', len(modules))
    for w, h in modules:
        out += struct.pack('<BB', w, h)
    out += struct.pack('<H', len(frames))
    for f, parts in enumerate(frames):
        out += struct.pack('<BB', 1 if f in mirrored else 0, len(parts))
        for kind, module, flags, x, y, w, h in parts:
            if kind == 0:
                w, h = modules[module]
            assert 0 <= module < 1024 and 0 <= flags < 64
            out += struct.pack('<BHBhhBB', kind, module, flags, x, y, w, h)
    out += struct.pack('<H', len(anims))
    for steps in anims:
        out += struct.pack('<B', len(steps))
        for step in steps:
            frame, ticks = step if isinstance(step, tuple) else (step, 1)
            assert 0 <= frame < len(frames) and ticks >= 1
            out += struct.pack('<HB', frame, ticks)
    return bytes(out)


def char_map(glyphs=95):
    """Font char map (g4 c0, Sprite.charMap): char c -> glyph frame c-32 for the first
    `glyphs` chars from 32, 0xFF (no glyph) otherwise."""
    return bytes((c - 32) if 32 <= c < 32 + glyphs else 0xFF for c in range(256))


def font_chunk(w, h, glyphs=95, palettes=4, spacing=1):
    """Font: one w x h glyph module and frame per char from 32 (frame = char - 32)."""
    return sprite_chunk([(w, h)] * glyphs, [[img(i)] for i in range(glyphs)], [],
                        palettes, (h, w, spacing))
