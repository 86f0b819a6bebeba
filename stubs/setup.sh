#!/usr/bin/env bash
# Installs the stand-ins for the host programs in the application root, where the program starts
# them: MainFrame.getApplicationRootDirectory() is the folder above bin/ when the classes are run
# from <root>/bin/com/quarebex/..., or the folder that holds the program's jar.
#   <root>/StackShotHelper.zslinux  -> stubs/stackshot_helper.py  (focus rail, StackShotRailController)
#   <root>/StackShotHelper.codes       command codes read from StackShotConstants.java
#   <root>/tiffReadZS.zslinux       -> stubs/tiff_read.py         (ExternalTiffReader)
#   <root>/exiftool/exiftool        -> Debian's exiftool          (ExifPropagator)
# The update server (stubs/update_server.py) is not installed: start it and pass
# -DupdateServer=http://127.0.0.1:<port> to the program.
#
# Usage: stubs/setup.sh [ROOT]     (ROOT defaults to the Maven build folder, <repo>/target)
set -euo pipefail
stubs="$(cd "$(dirname "$0")" && pwd)"
repo="$(dirname "$stubs")"
root="${1:-$repo/target}"
mkdir -p "$root/exiftool"
root="$(cd "$root" && pwd)"

chmod +x "$stubs/stackshot_helper.py" "$stubs/tiff_read.py" "$stubs/update_server.py"
ln -sfn "$stubs/stackshot_helper.py" "$root/StackShotHelper.zslinux"
python3 "$stubs/stackshot_helper.py" --extract-codes \
  "$repo/003_quarebex/src/main/java/com/quarebex/stackshotcontroller/StackShotConstants.java" \
  > "$root/StackShotHelper.codes"
ln -sfn "$stubs/tiff_read.py" "$root/tiffReadZS.zslinux"

exiftool="$(command -v exiftool || true)"
if [ -z "$exiftool" ]; then
  echo "setup.sh: exiftool not found; install Debian's libimage-exiftool-perl" >&2
  exit 1
fi
ln -sfn "$exiftool" "$root/exiftool/exiftool"
echo "stand-ins installed in $root"
