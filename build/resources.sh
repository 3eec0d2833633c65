#!/usr/bin/env bash
# Unpacks the androidx aars into the class folders and builds R and resources.ap_ with Debian's aapt.
set -eu
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-res
res=() pkgs=()
for aar in $t/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-res/$n
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case $n in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ "$out" = $t/classes ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets -0 "" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/classes/resources.ap_
