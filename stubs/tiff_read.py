#!/usr/bin/env python3
"""Stand-in for tiffReadZS.zslinux, the external TIFF reader.

engine/ExternalTiffReader runs  <application root>/tiffReadZS.zslinux -d <dest> <source.tif> <scratch>
and, once the program printed "successful completion" on its standard output, reads <dest>:
ASCII header lines "Key = value" (LittleEndian, ImageWidth, ImageHeight, BitsPerSample,
SamplesPerPixel; each line shorter than 1000 bytes), optional lines
ICCProfileDataLine = "<byte> <byte> ..." carrying the embedded ICC profile, a line
"startPixelData", then the pixels: rows top to bottom, samples interleaved, 1 or 2 bytes each in
the byte order the header gives.

This stand-in decodes the first image of a TIFF itself (strips or tiles; no compression, LZW,
Deflate or PackBits; horizontal predictor; chunky or planar; 8 or 16 bits per sample), so it also
reads files whose ICC profile Java's ImageIO refuses. It writes the result through the scratch
file and renames it to <dest>. On failure it prints the reason on standard error and exits 1.
"""

import os
import struct
import sys
import zlib
from array import array

TYPE_SIZES = {1: 1, 2: 1, 3: 2, 4: 4, 5: 8, 6: 1, 7: 1, 8: 2, 9: 4, 10: 8, 11: 4, 12: 8, 16: 8}
TYPE_FORMATS = {1: "B", 3: "H", 4: "I", 6: "b", 8: "h", 9: "i", 16: "Q"}


def read_ifd(data, bo):
    """Tags of the first image file directory: {tag: list of values} (bytes for byte/undefined)."""
    big = data[2:4] == b"\x00\x2b"
    if big:
        offset = struct.unpack(bo + "Q", data[8:16])[0]
        count = struct.unpack(bo + "Q", data[offset:offset + 8])[0]
        pos, entry, inline = offset + 8, 20, 8
    else:
        offset = struct.unpack(bo + "I", data[4:8])[0]
        count = struct.unpack(bo + "H", data[offset:offset + 2])[0]
        pos, entry, inline = offset + 2, 12, 4
    tags = {}
    for i in range(count):
        e = data[pos + i * entry: pos + (i + 1) * entry]
        tag, typ = struct.unpack(bo + "HH", e[:4])
        n = struct.unpack(bo + ("Q" if big else "I"), e[4:4 + (8 if big else 4)])[0]
        size = TYPE_SIZES.get(typ, 1) * n
        vpos = 4 + (8 if big else 4)
        if size <= inline:
            raw = e[vpos:vpos + size]
        else:
            voff = struct.unpack(bo + ("Q" if big else "I"), e[vpos:vpos + inline])[0]
            raw = data[voff:voff + size]
        if typ in (1, 2, 6, 7):
            tags[tag] = raw
        elif typ in TYPE_FORMATS:
            tags[tag] = list(struct.unpack(bo + TYPE_FORMATS[typ] * n, raw))
        else:
            tags[tag] = raw
    return tags


def lzw_decode(src):
    out = bytearray()
    table = [bytes([i]) for i in range(256)] + [b"", b""]
    bitpos, nbits, prev = 0, 9, None
    total = len(src) * 8
    while bitpos + nbits <= total:
        byte_i = bitpos >> 3
        chunk = int.from_bytes(src[byte_i:byte_i + 4].ljust(4, b"\x00"), "big")
        code = (chunk >> (32 - (bitpos & 7) - nbits)) & ((1 << nbits) - 1)
        bitpos += nbits
        if code == 256:
            table = table[:258]
            nbits, prev = 9, None
            continue
        if code == 257:
            break
        if prev is None:
            entry = table[code]
        elif code < len(table):
            entry = table[code]
            table.append(prev + entry[:1])
        else:
            entry = prev + prev[:1]
            table.append(entry)
        out += entry
        prev = entry
        if len(table) + 1 >= (1 << nbits) and nbits < 12:
            nbits += 1
    return bytes(out)


def packbits_decode(src):
    out = bytearray()
    i = 0
    while i < len(src):
        n = src[i]
        i += 1
        if n < 128:
            out += src[i:i + n + 1]
            i += n + 1
        elif n > 128:
            out += src[i:i + 1] * (257 - n)
            i += 1
    return bytes(out)


def decompress(chunk, compression):
    if compression == 1:
        return chunk
    if compression == 5:
        return lzw_decode(chunk)
    if compression in (8, 32946):
        return zlib.decompress(chunk)
    if compression == 32773:
        return packbits_decode(chunk)
    raise ValueError("unsupported compression %d" % compression)


def undo_predictor(block, width, rows, spp, nbytes, bo):
    """Horizontal differencing (predictor 2) over `rows` rows of `width` pixels of `spp` samples."""
    if nbytes == 1:
        buf = bytearray(block)
        row_len = width * spp
        for r in range(rows):
            base = r * row_len
            for i in range(base + spp, base + row_len):
                buf[i] = (buf[i] + buf[i - spp]) & 0xff
        return bytes(buf)
    a = array("H", block)
    if (bo == "<") != (sys.byteorder == "little"):
        a.byteswap()
    row_len = width * spp
    for r in range(rows):
        base = r * row_len
        for i in range(base + spp, base + row_len):
            a[i] = (a[i] + a[i - spp]) & 0xffff
    if (bo == "<") != (sys.byteorder == "little"):
        a.byteswap()
    return a.tobytes()


def read_tiff(path):
    data = open(path, "rb").read()
    if data[:2] == b"II":
        bo = "<"
    elif data[:2] == b"MM":
        bo = ">"
    else:
        raise ValueError("not a TIFF file")
    tags = read_ifd(data, bo)
    width, height = tags[256][0], tags[257][0]
    bits = tags.get(258, [1])
    spp = tags.get(277, [1])[0]
    bps = bits[0]
    if bps not in (8, 16) or any(b != bps for b in bits):
        raise ValueError("unsupported bits per sample %s" % (bits,))
    if tags.get(339, [1])[0] == 3:
        raise ValueError("floating-point samples are not supported")
    compression = tags.get(259, [1])[0]
    predictor = tags.get(317, [1])[0]
    planar = tags.get(284, [1])[0]
    nbytes = bps // 8
    planes = spp if planar == 2 else 1
    chunk_spp = 1 if planar == 2 else spp

    if 322 in tags:  # tiles
        tw, th = tags[322][0], tags[323][0]
        offsets, counts = tags[324], tags[325]
    else:
        tw = width
        th = tags.get(278, [height])[0]
        offsets, counts = tags[273], tags[279]
    across = (width + tw - 1) // tw
    down = (height + th - 1) // th
    plane_row = width * chunk_spp * nbytes
    result_planes = []
    for p in range(planes):
        plane = bytearray(plane_row * height)
        for ty in range(down):
            for tx in range(across):
                i = p * across * down + ty * across + tx
                block = decompress(data[offsets[i]:offsets[i] + counts[i]], compression)
                rows = min(th, height - ty * th) if 322 not in tags else th
                block_row = tw * chunk_spp * nbytes
                block = block[:block_row * rows].ljust(block_row * rows, b"\x00")
                if predictor == 2:
                    block = undo_predictor(block, tw, rows, chunk_spp, nbytes, bo)
                copy = min(tw, width - tx * tw) * chunk_spp * nbytes
                for r in range(min(rows, height - ty * th)):
                    dst = (ty * th + r) * plane_row + tx * tw * chunk_spp * nbytes
                    plane[dst:dst + copy] = block[r * block_row:r * block_row + copy]
        result_planes.append(plane)

    if planes == 1:
        pixels = bytes(result_planes[0])
    else:  # interleave the planes sample by sample
        out = bytearray(width * height * spp * nbytes)
        for p, plane in enumerate(result_planes):
            for s in range(nbytes):
                out[p * nbytes + s::spp * nbytes] = plane[s::nbytes]
        pixels = bytes(out)
    icc = tags.get(34675)
    if isinstance(icc, list):
        icc = bytes(icc)
    return {"little": bo == "<", "width": width, "height": height, "bits": bps,
            "spp": spp, "pixels": pixels, "icc": icc}


def write_result(image, dest, scratch):
    with open(scratch, "wb") as out:
        head = ["LittleEndian = %s" % ("true" if image["little"] else "false"),
                "ImageWidth = %d" % image["width"],
                "ImageHeight = %d" % image["height"],
                "BitsPerSample = %d" % image["bits"],
                "SamplesPerPixel = %d" % image["spp"]]
        icc = image["icc"] or b""
        for i in range(0, len(icc), 100):
            head.append('ICCProfileDataLine = "%s"' % " ".join(str(b) for b in icc[i:i + 100]))
        head.append("startPixelData")
        out.write(("\n".join(head) + "\n").encode("ascii"))
        out.write(image["pixels"])
    os.replace(scratch, dest)


def main(argv):
    if len(argv) != 5 or argv[1] != "-d":
        sys.stderr.write("usage: %s -d <dest> <source.tif> <scratch file>\n" % argv[0])
        return 2
    dest, source, scratch = argv[2], argv[3], argv[4]
    try:
        image = read_tiff(source)
        write_result(image, dest, scratch)
    except Exception as ex:  # the caller only looks for the success line
        sys.stderr.write("cannot convert %s: %s\n" % (source, ex))
        return 1
    print("%s: %d x %d, %d samples of %d bits" % (source, image["width"], image["height"], image["spp"], image["bits"]))
    print("successful completion")
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
