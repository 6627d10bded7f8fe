"""Stand-in for tools/android/phone_build.py of assets/builder/tools.zip, the port's own build
scripts (the recompiler), which this repository lacks.

It takes BuilderService's arguments and speaks its @@ lines (pid, stage, progress, error, done),
refuses a missing input with an @@error line, runs the --cc compiler once, and installs into
--dest a libmh4u_code_native.so that is only a 64-bit AArch64 ELF header, with the
libmh4u_code_native.id beside it holding the --expect-id value. Nothing is recompiled.
"""
import argparse
import os
import shutil
import struct
import subprocess
import sys

LIBRARY = "libmh4u_code_native.so"


def say(*words):
    print("@@" + " ".join(str(w) for w in words), flush=True)


def fail(stage, text):
    say("error", stage, text)
    sys.exit(1)


def put(path, data):
    # Written as .part and renamed, so a stopped build never leaves a whole-looking file.
    with open(path + ".part", "wb") as f:
        f.write(data)
    os.replace(path + ".part", path)


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--update", required=True)
    p.add_argument("--game")
    p.add_argument("--mod")
    p.add_argument("--work", required=True)
    p.add_argument("--dest", required=True)
    p.add_argument("--cc", required=True)
    p.add_argument("--jobs", type=int, default=1)
    p.add_argument("--clean", action="store_true")
    p.add_argument("--expect-id", default="")
    a = p.parse_args()
    say("pid", os.getpid())

    say("stage", "extract")
    for name, path in (("game", a.game), ("update", a.update)):
        if not path or not os.path.isfile(path):
            fail("extract", "the %s is missing: %s" % (name, path or "none given"))
    if a.mod is not None:
        say("stage", "mods")
        if not os.path.isdir(a.mod):
            fail("mods", "the mod is missing: " + a.mod)
    os.makedirs(a.work, exist_ok=True)
    with open(os.path.join(a.work, "inputs.txt"), "w") as f:
        f.write("\n".join(str(x) for x in (a.game, a.update, a.mod)) + "\n")

    say("stage", "recompile")
    for i in range(1, 5):
        say("progress", "recompile", i, 4)

    say("stage", "compile")
    if subprocess.run([a.cc, "-c", "pass"]).returncode != 0:
        fail("compile", "the compiler failed: " + a.cc)
    for i in range(1, a.jobs + 1):
        say("progress", "compile", i, a.jobs)
    say("stage", "link")

    say("stage", "install")
    lib = os.path.join(a.dest, LIBRARY)
    # e_ident (64-bit, little-endian, version 1), then ET_DYN, EM_AARCH64 (183), version 1, no
    # entry, program or section headers, and the header's own size.
    elf = struct.pack("<16sHHIQQQIHHHHHH", b"\x7fELF\x02\x01\x01", 3, 183, 1, 0, 0, 0, 0,
                      64, 56, 0, 64, 0, 0)
    try:
        put(lib, elf)
        put(os.path.join(a.dest, LIBRARY[:-3] + ".id"), a.expect_id.encode() + b"\n")
    except OSError as e:
        fail("dest", str(e))
    if a.clean:
        shutil.rmtree(a.work, ignore_errors=True)
    print("installed " + lib, flush=True)
    say("done", lib)


if __name__ == "__main__":
    main()
