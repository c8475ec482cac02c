#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
# unpacks the AARs (copied to target/aars by maven-dependency-plugin) onto the class paths,
# compiles src/main/res with Debian's aapt into R classes and target/resources.ap_, the AIDL files with aidl, and writes
# the test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
t=target
gen=$t/generated-sources/android
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen"

res=(-S src/main/res)
packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $(cd "$t/aars/$scope" 2>/dev/null && find . -name '*.aar' | sort); do
    d=$t/aar/${aar%.aar}
    if [ $scope = test ] && [ -f "$t/aars/main/$aar" ]; then continue; fi
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$t/aars/$scope/$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
      done
    fi
    if [ $scope = main ]; then
      # androidx 1.0.0 holds the support library 28's resources again under its new package, and
      # aapt refuses the same attributes twice: its res stays out, its R classes are still made.
      case $aar in ./androidx/*) ;; *) [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res");; esac
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -J "$gen" -F "$t/resources.ap_" --extra-packages "$extra"

# the SDK's AIDL interfaces (src/main/aidl) into Java with Debian's aidl
for f in $(find src/main/aidl -mindepth 2 -name '*.aidl'); do
  aidl --lang=java -p src/main/aidl/parcelables.aidl -Isrc/main/aidl -o "$gen" "$f"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.mimerel.blockchain.mobile.android.uefa.lyon
PROPS
