#!/usr/bin/env bash
# Android steps of the Maven build (run by antrun in generate-sources, from the project root):
# unpacks the AARs that maven-dependency-plugin copied, compiles all resources with Debian's aapt
# into R classes and a resource apk for Robolectric, generates the AIDL binder interfaces and
# builds the native library imgprocessor with Debian's OpenCV.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r \
  $T/generated-sources/aidl $T/native

# 1. AARs: classes into target/classes (test-only AARs into target/test-classes), res kept per AAR
unpack() { # aar-file classes-dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    # aapt v1 reads neither <id/> nor formats on android: attrs nor @id/ references to new ids
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +

      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# 2. Resources: one aapt run over the app's and every library's res
res_args=(-S src/main/res)
packages=()
for dir in $T/aar/*/; do
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res_args[@]}" \
  --auto-add-overlay -I $FRAMEWORK -F $T/resources.ap_ --extra-packages "$extra"
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.photo.translation
EOF

# 3. Binder interfaces
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -print0 | xargs -0 -r grep -L '^parcelable' |
    xargs -r -n1 aidl -Isrc/main/aidl -o$T/generated-sources/aidl
fi

# 4. Native library and OpenCV's JNI library under the name the code loads
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
g++ -shared -fPIC -O2 -std=c++17 -I"$JDK/include" -I"$JDK/include/linux" -I/usr/include/opencv4 \
  src/main/cpp/imgprocessor.cpp -o $T/native/libimgprocessor.so \
  -lopencv_photo -lopencv_imgcodecs -lopencv_imgproc -lopencv_core
cp -f /usr/lib/jni/libopencv_java4*.so $T/native/libopencv_java4.so
