#!/bin/bash
# Unpacks the aar dependencies, remaps pagerslidingtabstrip to androidx's ViewPager and
# makes R (for cz.prileno and each library) and target/resources.ap_ with Debian's aapt.
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=()
PKGS=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  d=$T/aar/$n
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    jar="$d/classes.jar"
    if [[ $n == pagerslidingtabstrip* ]]; then
      echo 'rule android.support.v4.view.** androidx.viewpager.widget.@1' > $T/jarjar-rules.txt
      java -jar $T/tools/jarjar.jar process $T/jarjar-rules.txt "$jar" "$d/remapped.jar"
      jar="$d/remapped.jar"
    fi
    unzip -qo "$jar" -d $T/classes -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK" -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
