#!/usr/bin/env bash
# Unpacks the AARs, then makes every R class and target/resources.ap_ with Debian's aapt (v1)
# from the manifest, src/main/res and the libraries' res/. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${RES_TARGET:-target} FW=/usr/share/android-framework-res/framework-res.apk ALL_JAR="$1"
MAIN=$T/aars-main.txt TEST=$T/aars-test.txt OUT=$T/resources.ap_
newer=$(find src/main/AndroidManifest.xml src/main/res pom.xml build "$MAIN" "$TEST" -newer "$OUT" 2>/dev/null | head -1 || true)
[ -f "$OUT" ] && [ -z "$newer" ] && exit 0
rm -rf $T/aar $T/r.tmp && mkdir -p $T/aar $T/classes $T/test-classes $T/r.tmp
S=() PKGS=()
for aar in $(tr ':' '\n' < "$MAIN"; echo; tr ':' '\n' < "$TEST"); do
  [ -f "$aar" ] || continue
  d=$T/aar/$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d"
  dest=$T/test-classes; grep -qF "$aar" "$MAIN" && dest=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $dest 2>/dev/null || true; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && [ -n "$pkg" ] && PKGS+=("$pkg")
  # support-library resources clash with androidx's: their code reads its R from the merged androidx names
  if [ -d "$d/res" ] && [[ "$aar" != */com/android/support/* ]]; then
    find "$d/res" -name '*.xml' -path '*/values*' -exec perl -0pi -e '
      s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
      s/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    S+=(-S "$d/res")
  fi
done
# material's <macro> values: inline every @macro/name, then drop the definitions
macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' $T/aar/*/res 2>/dev/null || true)
if [ -n "$macros" ]; then
  echo "$macros" | perl -ne 'print "s|\\\@macro/$1\\b|$2|g;\n" if /<macro name="([^"]+)">([^<]*)</' > $T/macros.pl
  grep -rlE '@macro/|<macro ' $T/aar/*/res | xargs -r perl -pi -e "$(cat $T/macros.pl); s|<macro name=[^>]*>[^<]*</macro>||g"
fi
# framework names newer than Debian's framework-res (API 29): placeholders with their public ids from android-all
X=$T/fw-extra; rm -rf $X; mkdir -p $X/res/values
aapt dump resources $FW | sed -n 's/.*spec resource 0x[0-9a-f]* android:^\{0,1\}\([a-z]*\)[a-z-]*\(\/[A-Za-z0-9_.]*\).*/\1\2/p' | sort -u > $X/have.txt
for t in attr id string dimen color drawable integer bool; do
  javap -cp "$ALL_JAR" -constants "android.R\$$t" | sed -n "s/.*static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/$t \1 \2/p"
done | awk 'NR==FNR { have[$0]; next } !(($1 "/" $2) in have) {
  t=$1; n=$2; v["attr"]="<attr name=\"" n "\"/>"; v["id"]="<item type=\"id\" name=\"" n "\"/>"
  v["string"]="<string name=\"" n "\">x</string>"; v["dimen"]="<dimen name=\"" n "\">0dp</dimen>"
  v["color"]="<color name=\"" n "\">#000</color>"; v["drawable"]="<drawable name=\"" n "\">#000</drawable>"
  v["integer"]="<integer name=\"" n "\">0</integer>"; v["bool"]="<bool name=\"" n "\">false</bool>"
  print v[t]; printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, $3 }
  BEGIN { print "<resources>" } END { print "</resources>" }' $X/have.txt - > $X/res/values/values.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $X/AndroidManifest.xml
aapt package -f -x -M $X/AndroidManifest.xml -S $X/res -I $FW -F $X/extra.apk 2>&1 | grep -vE 'android|^ResourceType W' || true
IFS=:; EXTRA="${PKGS[*]}"; unset IFS
link() {
  rm -rf $T/r.tmp $OUT.tmp; mkdir -p $T/r.tmp
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "$@" \
    -I $FW -I $X/extra.apk --extra-packages "$EXTRA" -J $T/r.tmp -F $OUT.tmp 2>&1 | grep -vE 'warning: (string|Multiple)|^\s*$|android package|^ResourceType W|Package not found for resource' || true
  [ -f $OUT.tmp ] || { echo "aapt failed"; exit 1; }
}
link
# names that the support libraries' code reads and androidx's resources no longer hold: placeholders, linked again
SX=$T/support-extra; rm -rf $SX; mkdir -p $SX/res/values $SX/res/anim $SX/res/layout
cat $T/aar/*-28.0.0/R.txt | python3 -c '
import re, sys
r = open(sys.argv[1]).read(); have = set(); cur = None
for line in r.splitlines():
    m = re.match(r"\s*public static final class (\w+)", line)
    if m: cur = m.group(1)
    m = re.match(r"\s*public static (?:final )?int(?:\[\])? (\w+)", line)
    if m: have.add((cur, m.group(1)))
values = {"drawable": "<drawable name=\"%s\">#00000000</drawable>", "string": "<string name=\"%s\">\"\"</string>",
          "bool": "<bool name=\"%s\">false</bool>", "color": "<color name=\"%s\">#000</color>",
          "dimen": "<dimen name=\"%s\">0dp</dimen>", "style": "<style name=\"%s\" parent=\"\"/>"}
out = []
for t, n in sorted({tuple(l.split()[1:3]) for l in sys.stdin if len(l.split()) > 2} - have):
    if t in values: out.append(values[t] % (n.replace("_", ".") if t == "style" else n))
    elif t == "anim": open(sys.argv[2] + "/anim/" + n + ".xml", "w").write("<alpha xmlns:android=\"http://schemas.android.com/apk/res/android\"/>")
    elif t == "layout": open(sys.argv[2] + "/layout/" + n + ".xml", "w").write("<View xmlns:android=\"http://schemas.android.com/apk/res/android\"/>")
open(sys.argv[2] + "/values/values.xml", "w").write("<resources>\n" + "\n".join(out) + "\n</resources>\n")
' $T/r.tmp/com/garrovik/garrovik/R.java $SX/res
link -S $SX/res
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources && mv $T/r.tmp $T/generated-sources/r && mv $OUT.tmp $OUT
