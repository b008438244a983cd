#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their jars into
   target/classes (test-only AARs into target/test-classes), their res for aapt.
2. Compiles src/main/res with the AARs' res by Debian's aapt into target/app.ap_ (loaded by
   Robolectric) and writes the libraries' R classes to target/generated-sources/r.
3. Keeps the committed R.java files: aapt's own com/midalix/tv/R.java is dropped, and the build
   fails when aapt gave a resource of R.java another id than R.java holds (res/values/public.xml
   pins them).
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
UNPACKED = os.path.join(TARGET, "aar", "unpacked")
R_OUT = os.path.join(TARGET, "generated-sources", "r")


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
            with open(values, encoding="utf-8") as f:
                text = f.read()
            # aapt v1 rejects <id name="x"/> inside <resources>.
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, "w", encoding="utf-8") as f:
                    f.write(fixed)
    os.makedirs(classes_dir, exist_ok=True)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir)
    return out


def manifest_package(folder):
    with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def lstar_framework():
    """A tiny framework apk declaring android:attr/lStar (newer than Debian's framework)."""
    apk = os.path.join(TARGET, "lstar", "lstar.apk")
    if not os.path.isfile(apk):
        res = os.path.join(TARGET, "lstar", "res", "values")
        os.makedirs(res, exist_ok=True)
        with open(os.path.join(res, "values.xml"), "w") as f:
            f.write('<resources><attr name="lStar" format="float"/>'
                    '<public type="attr" name="lStar" id="0x01010647"/></resources>')
        manifest = os.path.join(TARGET, "lstar", "AndroidManifest.xml")
        with open(manifest, "w") as f:
            f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
        subprocess.run(["aapt", "package", "-f", "-x", "-M", manifest, "-S", os.path.dirname(res),
                        "-F", apk], check=True)
    return apk


def r_values(path):
    """{(type, name): value} of a generated or committed R.java."""
    values, kind = {}, None
    with open(path, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
            if m and kind:
                values[(kind, m.group(1))] = int(m.group(2), 16)
    return values


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aar", "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    libraries = [unpack(a, os.path.join(TARGET, "classes")) for a in main_aars]
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "test", "*.aar"))):
        if os.path.basename(aar) not in names:
            unpack(aar, os.path.join(TARGET, "test-classes"))

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
               "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    packages = []
    for lib in libraries:
        if os.path.isdir(os.path.join(lib, "res")):
            command += ["-S", os.path.join(lib, "res")]
        r_txt = os.path.join(lib, "R.txt")
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(manifest_package(lib))
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(R_OUT)
    command += ["-I", FRAMEWORK, "-I", lstar_framework(),
                "--extra-packages", ":".join(sorted(set(packages))),
                "-J", R_OUT, "-F", os.path.join(TARGET, "app.ap_")]
    subprocess.run(command, check=True)

    generated = os.path.join(R_OUT, "com", "midalix", "tv", "R.java")
    assigned = r_values(generated)
    committed = r_values("src/main/java/com/midalix/tv/R.java")
    wrong = [f"{t}/{n}: aapt 0x{assigned[(t, n)]:08x}, R.java 0x{value:08x}"
             for (t, n), value in committed.items() if assigned.get((t, n), value) != value]
    os.remove(generated)
    shutil.rmtree(os.path.join(R_OUT, "androidx", "cardview"), ignore_errors=True)
    if wrong:
        sys.exit("resource ids differ from the committed R.java:\n  " + "\n  ".join(wrong))


if __name__ == "__main__":
    main()
