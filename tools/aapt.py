#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources), run as: aapt.py <project dir>.

- Puts each aar's classes.jar (and libs/*.jar) into target/classes (test-only aars: target/test-classes).
- Compiles the manifest, src/main/res, src/main/assets and the aars' resources with Debian's aapt v1
  into target/xvfviewer.ap_, and writes the androidx R classes into target/generated-sources/r.
- aapt v1 wants attr at type 0x01, but the committed R has anim there: public.xml puts the anims at 0x02,
  and swap() exchanges the two type ids in the .ap_ and in the generated R sources.
- Writes Robolectric's com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

TOP = os.path.abspath(sys.argv[1])
TARGET = os.path.join(TOP, 'target')
APK = os.path.join(TARGET, 'xvfviewer.ap_')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = {'androidx.lifecycle.runtime'}   # R classes committed under src/main/java
A, B = 0x01, 0x02                               # the type ids that swap() exchanges


def unpack(aar, out, classes):
    """Unzips an aar into out and its jars' classes into classes; returns (package, res dir) or None."""
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
    res = os.path.join(out, 'res')
    rtxt = os.path.join(out, 'R.txt')
    if not os.path.isdir(res) or not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        return None
    package = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read()).group(1)
    for values in glob.glob(os.path.join(res, 'values*', '*.xml')):   # aapt2 forms that aapt v1 can't read
        text = open(values, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if new != text:
            open(values, 'w', encoding='utf-8').write(new)
    return package, res


def swapid(v):
    if v >> 24 == 0x7f and (v >> 16) & 0xff in (A, B):
        return (v & 0xff00ffff) | ((A + B - ((v >> 16) & 0xff)) << 16)
    return v


def swapvalue(buf, off):
    """Res_value at off: size(2) res0(1) dataType(1) data(4); references and attributes swap."""
    if buf[off + 3] in (0x01, 0x02, 0x07, 0x08):
        struct.pack_into('<I', buf, off + 4, swapid(struct.unpack_from('<I', buf, off + 4)[0]))


def swaparsc(data):
    buf = bytearray(data)
    pos = struct.unpack_from('<H', buf, 2)[0]          # after the ResTable header: string pool, packages
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0200:
            buf[pos:pos + size] = swappackage(buf[pos:pos + size])
        pos += size
    return bytes(buf)


def swappackage(pkg):
    hsize = struct.unpack_from('<H', pkg, 2)[0]
    typestrings = struct.unpack_from('<I', pkg, 268)[0]
    # the type name pool: entry i names type i + 1
    pool = typestrings + struct.unpack_from('<H', pkg, typestrings + 2)[0]
    names = pool + 4 * (A - 1)                          # the name offsets of types A and B = A + 1
    struct.pack_into('<II', pkg, names, *reversed(struct.unpack_from('<II', pkg, names)))
    chunks, pos = [], hsize
    while pos < len(pkg):
        ctype, chsize, size = struct.unpack_from('<HHI', pkg, pos)
        chunk = bytearray(pkg[pos:pos + size])
        if ctype in (0x0201, 0x0202):                   # type and typeSpec: id at offset 8
            if chunk[8] in (A, B):
                chunk[8] = A + B - chunk[8]
            if ctype == 0x0201:
                swapentries(chunk)
        chunks.append((ctype, chunk))
        pos += size
    head = [c for t, c in chunks if t not in (0x0201, 0x0202)]
    types = [(t, c) for t, c in chunks if t in (0x0201, 0x0202)]
    types.sort(key=lambda tc: tc[1][8])                 # stable: each typeSpec stays before its types
    return bytes(pkg[:hsize]) + b''.join(head) + b''.join(c for t, c in types)


def swapentries(chunk):
    count, start = struct.unpack_from('<II', chunk, 12)
    hsize = struct.unpack_from('<H', chunk, 2)[0]
    for i in range(count):
        off = struct.unpack_from('<I', chunk, hsize + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = start + off
        esize, flags = struct.unpack_from('<HH', chunk, e)
        if flags & 0x0001:                              # map entry: parent, count, maps of name + value
            struct.pack_into('<I', chunk, e + 8, swapid(struct.unpack_from('<I', chunk, e + 8)[0]))
            n = struct.unpack_from('<I', chunk, e + 12)[0]
            m = e + esize
            for _ in range(n):
                struct.pack_into('<I', chunk, m, swapid(struct.unpack_from('<I', chunk, m)[0]))
                swapvalue(chunk, m + 4)
                m += 12
        else:
            swapvalue(chunk, e + esize)


def swapxml(data):
    buf = bytearray(data)
    pos = struct.unpack_from('<H', buf, 2)[0]
    while pos < len(buf):
        ctype, hsize, size = struct.unpack_from('<HHI', buf, pos)
        if ctype == 0x0180:                             # resource map: attribute ids
            for p in range(pos + hsize, pos + size, 4):
                struct.pack_into('<I', buf, p, swapid(struct.unpack_from('<I', buf, p)[0]))
        elif ctype == 0x0102:                           # start element: typed values of its attributes
            ext = pos + hsize
            astart, asize, acount = struct.unpack_from('<HHH', buf, ext + 8)
            for i in range(acount):
                swapvalue(buf, ext + astart + i * asize + 12)
        elif ctype == 0x0104:                           # CDATA
            swapvalue(buf, pos + hsize + 4)
        pos += size
    return bytes(buf)


def swap():
    tmp = APK + '.tmp'
    with zipfile.ZipFile(APK) as zin, zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as zout:
        for item in zin.infolist():
            data = zin.read(item.filename)
            if item.filename == 'resources.arsc':
                data = swaparsc(data)
            elif item.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                data = swapxml(data)
            zout.writestr(item, data)
    os.replace(tmp, APK)
    ids = re.compile(r'0x7f0([%d%d])([0-9a-f]{4})' % (A, B))
    for java in glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True):
        text = open(java).read()
        open(java, 'w').write(ids.sub(lambda m: '0x7f0%d%s' % (A + B - int(m.group(1)), m.group(2)), text))


def main():
    classes = os.path.join(TARGET, 'classes')
    testclasses = os.path.join(TARGET, 'test-classes')
    work = os.path.join(TARGET, 'aar-x')
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    libs = []
    runtime = sorted(os.listdir(os.path.join(TARGET, 'aar')))
    for name in runtime:
        lib = unpack(os.path.join(TARGET, 'aar', name), os.path.join(work, name), classes)
        if lib:
            libs.append(lib)
    for name in sorted(os.listdir(os.path.join(TARGET, 'aar-test'))):
        if name not in runtime:
            unpack(os.path.join(TARGET, 'aar-test', name), os.path.join(work, name), testclasses)
    packages = sorted({p for p, r in libs} - COMMITTED_R)
    # aapt v1 knows the attributes of API 29: enableOnBackInvokedCallback (API 33) is for the device
    manifest = os.path.join(TARGET, 'AndroidManifest.xml')
    text = open(os.path.join(TOP, 'src', 'main', 'AndroidManifest.xml')).read()
    open(manifest, 'w').write(re.sub(r'\s*android:enableOnBackInvokedCallback="\w+"', '', text))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
           '-S', os.path.join(TOP, 'src', 'main', 'res')]
    for p, r in libs:
        cmd += ['-S', r]
    cmd += ['-A', os.path.join(TOP, 'src', 'main', 'assets'), '-I', FRAMEWORK, '-F', APK, '-J', GEN,
            '--custom-package', packages[0], '--extra-packages', ':'.join(packages[1:])]
    subprocess.run(cmd, check=True)
    swap()
    config = os.path.join(testclasses, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.join(TOP, 'src', 'main', 'AndroidManifest.xml'), APK, 'com.midefen.apps.xvfviewer'))


main()
