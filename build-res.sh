#!/usr/bin/env bash
# Android build step, run by Maven after the AARs are copied into target/aar: unpacks them, links
# the app's, Capacitor's and the AARs' resources and assets with Debian's aapt2 into
# target/res/app.apk, generates the R classes of Capacitor and of each AAR into target/res/r, and
# puts the AARs' classes into target/classes. The app's own R.java is kept: its ids are given to aapt2 as stable.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/res
rm -rf "$out" && mkdir -p "$out/flat" "$out/r" target/classes

awk '/static final class/ { type = $5 }
     /public static int/ { split($4, kv, "="); name = kv[1]; if (type == "style") gsub("_", ".", name);
                           sub(";", "", kv[2]); print "football.hobbit.app:" type "/" name " = " kv[2] }' \
    src/main/java/football/hobbit/app/R.java > "$out/ids.txt"

overlays=() packages=()
for file in target/aar/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
    (cd target/classes && jar xf "../../$aar/classes.jar")
    if [ -d "$aar/res" ]; then
        aapt2 compile --dir "$aar/res" -o "$out/flat/$(basename "$aar").zip"
        overlays+=(-R "$out/flat/$(basename "$aar").zip")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir "$cap/res" -o "$out/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$out/flat/app.zip"

aapt2 link -o "$out/app.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --stable-ids "$out/ids.txt" --auto-add-overlay \
    --java "$out/r" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A src/main/assets -A "$cap/assets" \
    "${overlays[@]}" -R "$out/flat/capacitor.zip" "$out/flat/app.zip"
