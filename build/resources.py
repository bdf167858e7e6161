#!/usr/bin/env python3
"""Build step (run by Maven in generate-sources): the AARs' classes and the app's resources.

1. Unpacks every AAR that Maven copied to target/aars: classes.jar and libs/*.jar into target/classes.
2. Copies the libraries' res for Debian's aapt 10, which predates some of what they use.
3. Copies src/main/res with a generated values/public.xml that pins every resource that exists to the
   number the given R.java holds (and declares every id of R.java), so the given R.java stays the app's R.
4. Gathers the app's and the libraries' assets into target/assets.
5. Runs aapt into target/resources.ap_ and target/generated-sources/aapt (library R classes only).
6. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

BASE = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(BASE, "target")
AARS = os.path.join(TARGET, "aars")
CLASSES = os.path.join(TARGET, "classes")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
APP_RES = os.path.join(BASE, "src", "main", "res")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
R_JAVA = os.path.join(BASE, "src", "main", "java", "com", "melsavio", "memories", "R.java")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x0101064b  # android:lStar, API 31: not in framework-res 29, yet androidx.core reads its index


def unpack_aars():
    libs = []
    for aar in sorted(glob.glob(os.path.join(AARS, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(AARS, name)
        stamp = os.path.join(out, ".unpacked")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            open(stamp, "w").close()
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if member.endswith(".class") and not os.path.exists(os.path.join(CLASSES, member)):
                            z.extract(member, CLASSES)
        libs.append(out)
    return libs


def api_level(folder):
    m = re.search(r"-v(\d+)(-|$)", folder)
    return int(m.group(1)) if m else 0


def fix_styleable(block):
    seen, out = set(), []
    for line in block.group(0).split("\n"):
        m = re.search(r'<attr\b[^>]*\bname="([^"]+)"', line)
        if m:
            if m.group(1) in seen or m.group(1) == "android:lStar":
                continue
            seen.add(m.group(1))
            if m.group(1).startswith("android:") and line.strip().endswith("/>"):
                line = re.sub(r'\s+format="[^"]*"', "", line)
        out.append(line)
    return "\n".join(out)


def copy_res(src, dst, macros):
    """Copies one res folder, turning what aapt 10 cannot read into what it can."""
    for folder in sorted(os.listdir(src)):
        if api_level(folder) >= 30:
            continue
        for path in glob.glob(os.path.join(src, folder, "*")):
            target = os.path.join(dst, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(target), exist_ok=True)
            if not path.endswith(".xml"):
                shutil.copyfile(path, target)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
                text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', fix_styleable, text, flags=re.S)
                text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            for name, value in macros.items():
                text = text.replace("@macro/" + name, value)
            open(target, "w", encoding="utf-8").write(text)


def read_r(path, field):
    """(type, name) -> number of every field that the regex `field` (name, number) finds in an R.java."""
    fields, kind = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(field, line)
        if m and kind:
            fields[(kind, m.group(1))] = int(m.group(2), 0) & 0xffffffff
    return fields


def existing_resources(res):
    """(type, R field name) -> name as written in res, for every resource of the app."""
    found = {}
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for path in glob.glob(os.path.join(res, folder, "*")):
            if kind != "values":
                name = os.path.basename(path).split(".")[0]
                found[(kind, name)] = name
                continue
            for el in ET.parse(path).getroot():
                name = el.get("name")
                if name is None or el.tag in ("declare-styleable", "public"):
                    continue
                tag = el.get("type") if el.tag == "item" else el.tag
                tag = "array" if tag in ("string-array", "integer-array") else tag
                found[(tag, name.replace(".", "_"))] = name
    return found


def write_pins(res):
    fields = read_r(R_JAVA, r"public static int (\w+) = (-?\d+);")
    found = existing_resources(res)
    values = os.path.join(res, "values")
    os.makedirs(values, exist_ok=True)
    ids = [n for (k, n) in fields if k == "id" and ("id", n) not in found]
    with open(os.path.join(values, "zz_ids_of_r_java.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'  <item type="id" name="{n}"/>\n' for n in ids) + "</resources>\n")
    for n in ids:
        found[("id", n)] = n
    pinned = {key: found[key] for key in fields if key in found}
    with open(os.path.join(values, "public.xml"), "w") as f:
        f.write("<resources>\n")
        for (kind, field), name in sorted(pinned.items()):
            f.write(f'  <public type="{kind}" name="{name}" id="0x{fields[(kind, field)]:08x}"/>\n')
        f.write("</resources>\n")
    return fields, pinned


def patch_lstar(path):
    text = open(path, encoding="utf-8").read()
    m = re.search(r"(int\[\] ColorStateListItem = \{)([^}]*)(\})", text)
    if not m or "ColorStateListItem_android_lStar" in text:
        return
    ids = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    at = sum(1 for v in ids if v < LSTAR)
    ids.insert(at, LSTAR)
    text = text[:m.start(2)] + ", ".join(f"0x{v:08x}" for v in ids) + text[m.end(2):]
    text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                  lambda f: f"{f.group(1)}{int(f.group(2)) + (1 if int(f.group(2)) >= at else 0)};", text)
    text = text.replace("int ColorStateListItem_android_alpha",
                        f"int ColorStateListItem_android_lStar = {at};\n        public static final int ColorStateListItem_android_alpha", 1)
    open(path, "w", encoding="utf-8").write(text)


def main():
    libs = unpack_aars()
    res_root = os.path.join(TARGET, "res")
    shutil.rmtree(res_root, ignore_errors=True)
    macros = {}
    for lib in libs:
        for path in glob.glob(os.path.join(lib, "res", "values*", "*.xml")):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
                macros[name] = value
    app = os.path.join(res_root, "app")
    if os.path.isdir(APP_RES):
        copy_res(APP_RES, app, macros)
    fields, pinned = write_pins(app)
    res_dirs, packages = ["-S", app], []
    for lib in libs:
        if os.path.isdir(os.path.join(lib, "res")):
            copied = os.path.join(res_root, os.path.basename(lib))
            copy_res(os.path.join(lib, "res"), copied, macros)
            res_dirs += ["-S", copied] if os.path.isdir(copied) else []
        if os.path.exists(os.path.join(lib, "R.txt")):
            package = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read()).group(1)
            packages.append(package)
    assets = os.path.join(TARGET, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    for folder in [os.path.join(BASE, "src", "main", "assets")] + [os.path.join(lib, "assets") for lib in libs]:
        if os.path.isdir(folder):
            shutil.copytree(folder, assets, dirs_exist_ok=True)
    os.makedirs(assets, exist_ok=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.join(TARGET, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", MANIFEST, *res_dirs, "-A", assets, "-I", FRAMEWORK, "-J", GEN, "-F", apk,
                    "--extra-packages", ":".join(sorted(set(packages)))], check=True)
    app_r = os.path.join(GEN, "com", "melsavio", "memories", "R.java")
    made = read_r(app_r, r"public static final int (\w+)=(0x[0-9a-f]+);")
    wrong = [f"{k}.{n}" for (k, n) in pinned if made.get((k, n)) != fields[(k, n)]]
    if wrong:
        sys.exit("aapt gave other numbers than R.java for: " + ", ".join(wrong[:20]))
    os.remove(app_r)
    for path in glob.glob(os.path.join(GEN, "**", "R.java"), recursive=True):
        patch_lstar(path)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={apk}\n"
                f"android_merged_assets={assets}\nandroid_custom_package=com.melsavio.memories\n")


if __name__ == "__main__":
    main()
