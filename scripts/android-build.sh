#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to target/aars,
# links the app's and the libraries' resources with Debian's aapt, checks that the ids of the
# committed R.java files are kept, and writes Robolectric's test config.
set -euo pipefail
base=$1
target=$base/target
unpacked=$target/aar-unpacked
gen=$target/generated-sources/aapt
classes=$target/classes
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$classes" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> in values files nor android:lStar (unknown at API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

# The committed R classes keep their ids: compare them with the ones aapt gave the app package.
python3 - "$gen/com/quamera/offlinemessenger/R.java" \
  "$base/src/main/java/com/quamera/offlinemessenger/R.java" \
  "$base/src/main/java/com/google/android/gms/nearby/R.java" <<'PY'
import re, sys
def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)', line)
        if m: kind = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[(kind, m.group(1))] = int(m.group(2), 0)
    return out
made = ids(sys.argv[1])
bad = [f'{k[0]}.{k[1]}: committed {v:#x}, aapt {made.get(k, 0):#x}'
       for f in sys.argv[2:] for k, v in ids(f).items() if made.get(k) != v]
if bad: sys.exit('resource ids differ from the committed R.java:\n' + '\n'.join(bad))
PY
rm "$gen/com/quamera/offlinemessenger/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.quamera.offlinemessenger
PROPS
