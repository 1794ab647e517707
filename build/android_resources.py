#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR that copy-dependencies put in target/aars: its classes.jar and libs/*.jar go into
   target/classes (androidx.test's monitor and espresso-idling-resource into target/test-classes).
2. Compiles src/main/res with Debian's aapt, each AAR's res as an overlay, into target/resources.ap_.
   A copy of src/main/res gets values/public.xml, which pins every resource that the given R classes
   (com/ot/oem/iletx/R.java, androidx/cardview/R.java) name to the id they give it, and gives each other
   resource type a type id of its own.
3. Compares aapt's R for the app with the given one (a mismatch fails the build) and drops it; the
   generated R classes of the libraries stay in target/generated-sources/r.
4. Writes com/android/tools/test_config.properties, which tells Robolectric where the resources are.

Usage: android_resources.py <project dir> <framework-res.apk>
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
unpacked = os.path.join(target, "aar-unpacked")
TEST_AARS = ("monitor-", "espresso-idling-resource-")
FILE_TYPES = {"anim", "animator", "color", "drawable", "font", "interpolator", "layout", "menu", "mipmap", "raw",
              "transition", "xml"}
VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "integer": "integer", "bool": "bool", "array": "array", "string-array": "array",
              "integer-array": "array", "plurals": "plurals", "drawable": "drawable", "fraction": "fraction"}


def read_r(path):
    """{type: {name: id}} from a given R.java."""
    result, current = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            current = result.setdefault(m.group(1), {})
            continue
        m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m and current is not None:
            current[m.group(1)] = int(m.group(2), 0)
    result.pop("styleable", None)
    return result


def defined(res_dir):
    """{type: set of resource names} that a res folder defines, and the @+id names its files declare."""
    found, ids = {}, set()
    for sub in sorted(os.listdir(res_dir)):
        kind = sub.split("-")[0]
        for path in sorted(glob.glob(os.path.join(res_dir, sub, "*"))):
            if kind == "values":
                for el in ET.parse(path).getroot():
                    if not isinstance(el.tag, str):
                        continue
                    if el.tag == "declare-styleable":
                        for attr in el.findall("attr"):
                            if ":" not in attr.get("name"):
                                found.setdefault("attr", set()).add(attr.get("name"))
                        continue
                    kind2 = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
                    if kind2 and el.get("name"):
                        found.setdefault(kind2, set()).add(el.get("name"))
            elif kind in FILE_TYPES:
                found.setdefault(kind, set()).add(os.path.basename(path).split(".")[0])
                if path.endswith(".xml"):
                    ids.update(re.findall(r"@\+id/(\w+)", open(path, encoding="utf-8").read()))
    return found, ids


def unpack_aars():
    aars = sorted(glob.glob(os.path.join(target, "aars", "*.aar")))
    res_dirs, packages = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(unpacked, name)
        if not os.path.isdir(out):
            zipfile.ZipFile(aar).extractall(out)
        dest = os.path.join(target, "test-classes" if name.startswith(TEST_AARS) else "classes")
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(dest, [n for n in z.namelist() if not n.startswith("META-INF/")])
        if name.startswith(TEST_AARS):
            continue
        res = os.path.join(out, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        package = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot().get("package")
        r_txt = os.path.join(out, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0 and package != "androidx.cardview":
            packages.append(package)
    return res_dirs, packages


def public_xml(app_res, res_dirs):
    given = read_r(os.path.join(base, "src/main/java/com/ot/oem/iletx/R.java"))
    cardview = read_r(os.path.join(base, "src/main/java/androidx/cardview/R.java"))
    app_defined, app_ids = defined(app_res)
    lib_defined = {}
    for res in res_dirs:
        found, lib_ids = defined(res)
        app_ids |= lib_ids
        for kind, names in found.items():
            lib_defined.setdefault(kind, set()).update(names)
    cardview_res = [r for r in res_dirs if "/cardview-" in r]
    cardview_defined = defined(cardview_res[0])[0] if cardview_res else {}

    pins, ids = [], sorted(i for i in app_ids if i in given.get("id", {}))
    app_defined.setdefault("id", set()).update(ids)
    everywhere = {k: app_defined.get(k, set()) | lib_defined.get(k, set()) for k in set(app_defined) | set(lib_defined)}
    for table, names_by_type in ((given, everywhere), (cardview, cardview_defined)):
        for kind, names in names_by_type.items():
            for name in sorted(names):
                r_name = name.replace(".", "_")
                if r_name in table.get(kind, {}) and (kind, name) not in {p[:2] for p in pins}:
                    pins.append((kind, name, table[kind][r_name]))
    used_types = {kind: next(iter(names.values())) >> 16 & 0xFF
                  for table in (given, cardview) for kind, names in table.items() if names}
    free = [t for t in range(3, 0x30) if t not in used_types.values()]
    # aapt aborts when a type that nothing pins lands in slot 0x01: pin one entry of every other type
    all_types = set(app_defined) | set(lib_defined)
    for kind in sorted(all_types - {p[0] for p in pins}):
        name = sorted(app_defined.get(kind) or lib_defined[kind])[0]
        if kind in used_types:
            last = max(v for t in (given, cardview) for v in t.get(kind, {}).values())
            pins.append((kind, name, last + 1))
        else:
            pins.append((kind, name, 0x7f000000 | free.pop(0) << 16))

    values = os.path.join(app_res, "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "zz_pinned_ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join('    <item type="id" name="%s"/>\n' % i for i in ids) + "</resources>\n")
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n" + "".join('    <public type="%s" name="%s" id="0x%08x"/>\n' % p
                                          for p in sorted(pins, key=lambda p: p[2])) + "</resources>\n")
    return given


def main():
    res_dirs, packages = unpack_aars()
    app_res = os.path.join(target, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(base, "src/main/res"), app_res)
    given = public_xml(app_res, res_dirs)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(target, "resources.ap_")
    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", framework,
           "-F", apk, "-J", gen, "--extra-packages", ":".join(packages), "-S", app_res]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)

    app_r = os.path.join(gen, "com/ot/oem/iletx/R.java")
    made = read_r(app_r)
    wrong = ["%s.%s: 0x%08x, given 0x%08x" % (k, n, made[k][n], v)
             for k, names in given.items() for n, v in names.items()
             if n in made.get(k, {}) and made[k][n] != v]
    if wrong:
        sys.exit("aapt's ids differ from the given R.java:\n  " + "\n  ".join(wrong))
    os.remove(app_r)

    props = os.path.join(target, "generated-test-resources", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.ot.oem.iletx\n"
                % (apk, manifest))


main()
