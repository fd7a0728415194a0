#!/usr/bin/env python3
"""Android build step, run by Maven at generate-sources (there is no Android SDK or Gradle here).

1. Unpacks the classes of every AAR that Maven copied to target/aars/{main,test} into
   target/classes and target/test-classes.
2. Compiles the libraries' resources and src/main/res with Debian's aapt2 and links them against
   Debian's framework-res.apk into target/resources.ap_, keeping each id of the hand-written
   src/main/java/com/solnevan/mux/R.java (the build fails if one moves).
3. Writes an R class for each library package with the linked ids, and Robolectric's
   test_config.properties.
4. Packages the instance program's stand-in (stubs/mux_instance.py) as the app's native library
   libsakuramux.so. Under Robolectric applicationInfo.nativeLibraryDir is null, so MuxProcessService
   looks in the working directory, which surefire sets to target/run.
Usage: build.py <project dir>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = os.path.join(ROOT, "src/main/java/com/solnevan/mux/R.java")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
PACKAGE = "com.solnevan.mux"
R_OUT = os.path.join(TARGET, "generated-sources/r")
FLAT = os.path.join(TARGET, "res-flat")


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit("failed: %s\n%s%s" % (" ".join(cmd), result.stdout, result.stderr))
    return result.stdout


def unpack_classes(aar, dest):
    """Copies classes.jar and libs/*.jar of an AAR into a class folder, once per AAR."""
    stamp = os.path.join(dest, ".aar-" + os.path.basename(aar))
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as outer:
        for name in outer.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar_path = os.path.join(TARGET, "jar.tmp")
                with open(jar_path, "wb") as out:
                    out.write(outer.read(name))
                with zipfile.ZipFile(jar_path) as jar:
                    for entry in jar.namelist():
                        if entry.endswith("/") or entry.endswith("module-info.class") or \
                                entry.upper().startswith("META-INF/MANIFEST"):
                            continue
                        path = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        with open(path, "wb") as out:
                            out.write(jar.read(entry))
                os.remove(jar_path)
    os.makedirs(dest, exist_ok=True)
    open(stamp, "w").close()


def framework_attrs():
    dump = run("aapt2", "dump", "resources", FRAMEWORK)
    return set(re.findall(r"resource 0x01[0-9a-f]+ attr/(\w+)", dump))


def rewrite_library_res(res, known_attrs):
    """Makes a library's res readable by aapt2 2.19 against the API 29 framework."""
    for folder in os.listdir(res):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    texts = {path: open(path, encoding="utf-8").read() for path in files}
    macros = {}
    for text in texts.values():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))

    def unknown(match):
        return match.group(1) not in known_attrs

    for path, text in texts.items():
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(5):
            new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        new = re.sub(r'\s*<item name="android:(\w+)">.*?</item>',
                     lambda m: "" if unknown(m) else m.group(0), new, flags=re.S)
        new = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: "" if unknown(m) else m.group(0), new)
        if new != text:
            with open(path, "w", encoding="utf-8") as out:
                out.write(new)


def library_package(aar):
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
    return re.search(r'package="([^"]+)"', manifest).group(1)


def compile_library(aar, known_attrs):
    name = os.path.basename(aar)[:-4]
    flat = os.path.join(FLAT, name + ".zip")
    with zipfile.ZipFile(aar) as z:
        if not any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
            return None
        if not os.path.exists(flat):
            work = os.path.join(TARGET, "res-libs", name)
            shutil.rmtree(work, ignore_errors=True)
            z.extractall(work, [n for n in z.namelist() if n.startswith("res/")])
            rewrite_library_res(os.path.join(work, "res"), known_attrs)
            run("aapt2", "compile", "--dir", os.path.join(work, "res"), "-o", flat)
    return flat


def stable_ids():
    """Maps each field of the hand-written R.java to its resource name and id."""
    text = open(APP_R, encoding="utf-8").read()
    ids = {}
    for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", text, re.S):
        kind = block.group(1)
        for field, value in re.findall(r"int (\w+) = (\d+);", block.group(2)):
            name = field.replace("_", ".") if kind == "style" else field
            ids["%s/%s" % (kind, name)] = int(value)
    return ids


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(aars, linked):
    by_package = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            if "R.txt" not in z.namelist():
                continue
            lines = z.read("R.txt").decode("utf-8").splitlines()
        keys = by_package.setdefault(library_package(aar), set())
        for line in lines:
            parts = line.split(None, 3)
            if len(parts) >= 3:
                keys.add((parts[1], parts[2]))
    shutil.rmtree(R_OUT, ignore_errors=True)
    for package, keys in by_package.items():
        if not keys or package == PACKAGE:
            continue
        types = {}
        for kind, name in sorted(keys):
            if (kind, name) not in linked:
                continue
            java_type, value = linked[(kind, name)]
            if java_type == "int[]":
                value = "{ %s }" % value.strip("{} ")
                field = "public static final int[] %s = %s;" % (name, value.replace("{  }", "{}"))
            else:
                field = "public static final int %s = %s;" % (name, value)
            types.setdefault(kind, []).append(field)
        body = "".join("  public static final class %s {\n%s  }\n" %
                       (kind, "".join("    %s\n" % f for f in fields)) for kind, fields in types.items())
        folder = os.path.join(R_OUT, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, "R.java"), "w") as out:
            out.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
    for aar in main_aars:
        unpack_classes(aar, os.path.join(TARGET, "classes"))
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars/test/*.aar"))):
        unpack_classes(aar, os.path.join(TARGET, "test-classes"))

    os.makedirs(FLAT, exist_ok=True)
    known_attrs = None
    flats = []
    for aar in main_aars:
        if not os.path.exists(os.path.join(FLAT, os.path.basename(aar)[:-4] + ".zip")) and known_attrs is None:
            known_attrs = framework_attrs()
        flat = compile_library(aar, known_attrs)
        if flat:
            flats.append(flat)
    app_flat = os.path.join(FLAT, "app.zip")
    if os.path.exists(app_flat):
        os.remove(app_flat)
    run("aapt2", "compile", "--dir", os.path.join(ROOT, "src/main/res"), "-o", app_flat)

    wanted = stable_ids()
    stable = os.path.join(TARGET, "stable-ids.txt")
    with open(stable, "w") as out:
        for name, value in sorted(wanted.items()):
            out.write("%s:%s = 0x%08x\n" % (PACKAGE, name, value))
    apk = os.path.join(TARGET, "resources.ap_")
    symbols = os.path.join(TARGET, "R.txt")
    command = ["aapt2", "link", "-o", apk, "--manifest", MANIFEST, "-I", FRAMEWORK,
               "--auto-add-overlay", "--no-version-vectors", "--output-text-symbols", symbols,
               "--stable-ids", stable]
    for flat in flats + [app_flat]:
        command += ["-R", flat]
    run(*command)

    linked = read_symbols(symbols)

    def linked_id(name):
        kind, entry = name.split("/")
        return linked.get((kind, entry.replace(".", "_")), (None, "none"))[1]

    moved = ["%s is 0x%08x, linked as %s" % (name, value, linked_id(name))
             for name, value in sorted(wanted.items()) if linked_id(name) != "0x%08x" % value]
    if moved:
        sys.exit("R.java ids not kept by the link:\n" + "\n".join(moved))
    write_library_r(main_aars, linked)

    run_dir = os.path.join(TARGET, "run")
    os.makedirs(run_dir, exist_ok=True)
    program = os.path.join(run_dir, "libsakuramux.so")
    shutil.copyfile(os.path.join(ROOT, "stubs/mux_instance.py"), program)
    os.chmod(program, 0o755)

    assets = os.path.join(TARGET, "assets")
    os.makedirs(assets, exist_ok=True)
    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                  "android_custom_package=%s\n" % (apk, MANIFEST, assets, PACKAGE))


main()
