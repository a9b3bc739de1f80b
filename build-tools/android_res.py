#!/usr/bin/env python3
"""Build step run by Maven before compile (see pom.xml).

Unpacks the AAR libraries that Maven copied to target/aar (classes to target/classes or, for test
AARs, target/test-classes), rewrites a copy of their res/ into what Debian's aapt v1 reads, runs
aapt over the app's res and theirs to make the R classes and the resource package, and writes
Robolectric's test_config.properties pointing at them.
Usage: android_res.py <project dir> <target dir> <android-all jar>
"""
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # the API level of Debian's framework-res.apk
# The first commit holds these R classes with their own numbers: aapt makes none for them.
COMMITTED_R = {"androidx.recyclerview", "androidx.lifecycle.runtime", "eu.calvinix.android",
               "eu.melvetra.android.logging_lib"}
APP_R_PACKAGE = "com.example.shuftipro"

base, target, android_all = sys.argv[1], sys.argv[2], sys.argv[3]
# (styleable, attr) pairs whose android:attr the API 29 framework lacks: aapt cannot take them,
# so they are put back into the generated R with the ids the runtime's framework gives them.
dropped_styleable_attrs = set()


def unpack(aar_dir, classes_dir):
    """Unzips each AAR in aar_dir beside it and its classes.jar into classes_dir."""
    unpacked = []
    if not os.path.isdir(aar_dir):
        return unpacked
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith(".aar"):
            continue
        out = os.path.join(aar_dir, name[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            aar.extractall(out)
        jar = os.path.join(out, "classes.jar")
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as classes:
                classes.extractall(classes_dir)
        unpacked.append(out)
    return unpacked


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True,
                          check=True).stdout
    return set(re.findall(r" android:attr/([A-Za-z0-9_]+):", dump))


def rewrite_values(text, known_attrs):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(match):
        seen = set()
        name = re.search(r'name="([^"]+)"', match.group(0)).group(1)
        for attr_name in re.findall(r'<attr\b[^>]*?\bname="android:([A-Za-z0-9_]+)"', match.group(0)):
            if attr_name not in known_attrs:
                dropped_styleable_attrs.add((name, attr_name))

        def attr(m):
            name = m.group(1)
            if name in seen:
                return ""
            seen.add(name)
            return m.group(0)
        return re.sub(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, match.group(0), flags=re.S)
    text = re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, text, flags=re.S)

    def android_attr(m):
        name = m.group(1)
        if name not in known_attrs:
            return ""
        return re.sub(r'\s+format="[^"]*"', "", m.group(0))
    text = re.sub(r'<attr\b[^>]*?\bname="android:([A-Za-z0-9_]+)"[^>]*?/>', android_attr, text)
    text = re.sub(r'<item name="android:([A-Za-z0-9_]+)"[^>]*?(?:/>|>.*?</item>)',
                  lambda m: m.group(0) if m.group(1) in known_attrs else "", text, flags=re.S)
    return text


def copy_res(src, dst, known_attrs):
    # <macro name="m">value</macro> in values/: the value replaces every @macro/m in every file
    macros = {}
    for name in os.listdir(os.path.join(src, "values")) if os.path.isdir(os.path.join(src, "values")) else []:
        with open(os.path.join(src, "values", name), encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for folder in sorted(os.listdir(src)):
        api = re.search(r"-v(\d+)(-|$)", folder)
        if api and int(api.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            with open(os.path.join(src, folder, name), "rb") as f:
                data = f.read()
            if name.endswith(".xml"):
                text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], data.decode("utf-8"))
                if folder.startswith("values"):
                    text = rewrite_values(text, known_attrs)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            with open(os.path.join(dst, folder, name), "wb") as f:
                f.write(data)


def restore_dropped_attrs(gen):
    """Puts each dropped android attr back into its styleable array, in id order, in every R."""
    if not dropped_styleable_attrs:
        return
    constants = subprocess.run(["javap", "-classpath", android_all, "-constants", "android.R$attr"],
                               capture_output=True, text=True, check=True).stdout
    ids = dict((n, int(v)) for n, v in re.findall(r"int (\w+) = (-?\d+);", constants))
    for root, _, files in os.walk(gen):
        if "R.java" not in files:
            continue
        path = os.path.join(root, "R.java")
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for styleable, attr_name in sorted(dropped_styleable_attrs):
            array = re.search(r"int\[\] %s = \{([^}]*)\};" % styleable, text)
            if array is None:
                continue
            values = [int(v, 16) for v in re.findall(r"0x([0-9a-fA-F]+)", array.group(1))]
            position = sum(1 for v in values if v < ids[attr_name])
            values.insert(position, ids[attr_name])
            text = text[:array.start(1)] + ", ".join("0x%08x" % v for v in values) + text[array.end(1):]
            text = re.sub(r"(int %s_\w+ = )(\d+);" % styleable,
                          lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= position)) + ";", text)
            text = text.replace("public static final int[] %s = {" % styleable,
                                "public static final int %s_android_%s = %d;\n        public static final int[] %s = {"
                                % (styleable, attr_name, position, styleable), 1)
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def manifest_package(aar):
    with open(os.path.join(aar, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    libraries = unpack(os.path.join(target, "aar", "main"), classes)
    unpack(os.path.join(target, "aar", "test"), test_classes)

    known_attrs = framework_attrs()
    res_args, packages = [], []
    for aar in libraries:
        res = os.path.join(aar, "res")
        if os.path.isdir(res):
            rewritten = os.path.join(target, "aar-res", os.path.basename(aar))
            copy_res(res, rewritten, known_attrs)
            res_args += ["-S", rewritten]
        r_txt = os.path.join(aar, "R.txt")
        package = manifest_package(aar)
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0 and package not in COMMITTED_R:
            packages.append(package)

    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    gen = os.path.join(target, "generated-sources", "r")
    os.makedirs(gen, exist_ok=True)
    ap = os.path.join(target, "resources.ap_")
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        res_args += ["-A", assets]
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
                    "-S", os.path.join(base, "src", "main", "res")] + res_args +
                   ["--custom-package", APP_R_PACKAGE, "--extra-packages", ":".join(packages),
                    "-I", FRAMEWORK, "-J", gen, "-F", ap], check=True)
    restore_dropped_attrs(gen)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n"
                "android_merged_assets=%s\n" % (ap, manifest, APP_R_PACKAGE, assets))


main()
