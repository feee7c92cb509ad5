"""Swaps two resource type ids of package 0x7f in a package that aapt made.

Debian's aapt insists that attr is type 1, but the committed R classes give anim type 1 and
attr type 3. aapt.sh therefore compiles with those two types swapped in public.xml, and this
script swaps them back everywhere the binary formats hold a type id: the type string pool,
the typeSpec and type chunks of resources.arsc, every reference and attribute key in its
entries, and the resource maps and typed values of every compiled XML file.

Usage: swap_type_ids.py <resources.ap_> <type id> <type id>
"""
import struct
import sys
import zipfile

RES_VALUE_REFERENCE_TYPES = (0x01, 0x02, 0x07, 0x08)


def main(path, a, b):
    def fix(res_id):
        if res_id >> 24 != 0x7F:
            return res_id
        t = (res_id >> 16) & 0xFF
        swapped = b if t == a else a if t == b else t
        return (res_id & 0xFF00FFFF) | (swapped << 16)

    def fix_value(buf, off):
        # Res_value: size u16, res0 u8, dataType u8, data u32
        if buf[off + 3] in RES_VALUE_REFERENCE_TYPES:
            struct.pack_into("<I", buf, off + 4, fix(struct.unpack_from("<I", buf, off + 4)[0]))

    def chunks(buf, start, end):
        while start < end:
            kind, header, size = struct.unpack_from("<HHI", buf, start)
            yield start, kind, header, size
            start += size

    def fix_type_chunk(buf, c, header):
        count, entries_start = struct.unpack_from("<II", buf, c + 12)
        for i in range(count):
            off = struct.unpack_from("<I", buf, c + header + 4 * i)[0]
            if off == 0xFFFFFFFF:
                continue
            e = c + entries_start + off
            size, flags = struct.unpack_from("<HH", buf, e)
            if flags & 0x0001:  # a map entry: parent u32, count u32, then ResTable_map items
                parent, n = struct.unpack_from("<II", buf, e + 8)
                struct.pack_into("<I", buf, e + 8, fix(parent))
                for m in range(e + size, e + size + 12 * n, 12):
                    struct.pack_into("<I", buf, m, fix(struct.unpack_from("<I", buf, m)[0]))
                    fix_value(buf, m + 4)
            else:
                fix_value(buf, e + size)

    def fix_arsc(data):
        buf = bytearray(data)
        _, table_header, table_size = struct.unpack_from("<HHI", buf, 0)
        for p, kind, header, size in chunks(buf, table_header, table_size):
            if kind != 0x0200 or struct.unpack_from("<I", buf, p + 8)[0] != 0x7F:
                continue
            type_strings = p + struct.unpack_from("<I", buf, p + 268)[0]
            sp_header, sp_flags = struct.unpack_from("<H", buf, type_strings + 2)[0], \
                struct.unpack_from("<I", buf, type_strings + 16)[0]
            struct.pack_into("<I", buf, type_strings + 16, sp_flags & ~1)  # no longer sorted
            oa, ob = type_strings + sp_header + 4 * (a - 1), type_strings + sp_header + 4 * (b - 1)
            buf[oa:oa + 4], buf[ob:ob + 4] = buf[ob:ob + 4], buf[oa:oa + 4]
            # Relabel the typeSpec and type chunks, then put the groups back in id order.
            prefix, groups, rest = [], {}, []
            current = None
            for c, ckind, cheader, csize in chunks(buf, p + header, p + size):
                if ckind in (0x0201, 0x0202):
                    old = buf[c + 8]
                    buf[c + 8] = b if old == a else a if old == b else old
                    if ckind == 0x0201:
                        fix_type_chunk(buf, c, cheader)
                    current = buf[c + 8]
                    groups.setdefault(current, []).append(bytes(buf[c:c + csize]))
                elif current is None:
                    prefix.append(bytes(buf[c:c + csize]))
                else:
                    rest.append(bytes(buf[c:c + csize]))
            body = b"".join(prefix) + b"".join(b"".join(groups[t]) for t in sorted(groups)) + b"".join(rest)
            buf[p + header:p + size] = body
        return bytes(buf)

    def fix_xml(data):
        buf = bytearray(data)
        for c, kind, header, size in chunks(buf, struct.unpack_from("<H", buf, 2)[0], len(buf)):
            if kind == 0x0180:  # resource map
                for i in range(c + header, c + size, 4):
                    struct.pack_into("<I", buf, i, fix(struct.unpack_from("<I", buf, i)[0]))
            elif kind == 0x0102:  # start element
                ext = c + header
                start, attr_size, count = struct.unpack_from("<HHH", buf, ext + 8)
                for i in range(count):
                    fix_value(buf, ext + start + i * attr_size + 12)
            elif kind == 0x0104:  # CDATA
                fix_value(buf, c + header + 4)
        return bytes(buf)

    with zipfile.ZipFile(path) as z:
        items = [(info, z.read(info)) for info in z.infolist()]
    with zipfile.ZipFile(path, "w") as z:
        for info, data in items:
            if info.filename == "resources.arsc":
                data = fix_arsc(data)
            elif info.filename.endswith(".xml") and data[:2] == b"\x03\x00":
                data = fix_xml(data)
            z.writestr(info, data)


if __name__ == "__main__":
    main(sys.argv[1], int(sys.argv[2]), int(sys.argv[3]))
