#!/usr/bin/env bash
# Explodes the AndroidX AARs that Maven copied, puts their classes on the class paths and has
# Debian's aapt build R and the resource apk that Robolectric reads.
set -euo pipefail
framework_res="$1"
target=target
rm -rf "$target/aar/x" "$target/generated-sources/r"
mkdir -p "$target/aar/x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/tmp"
res_args=()
packages=()
explode() { # aar, class folder
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aar/x/$name"
  [ -d "$dir" ] && return 0
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$1")
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar"); fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aar/main/*.aar; do explode "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do explode "$aar" "$target/test-classes"; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.dortalor.easyaccess
PROPS
# Key store of the backend stand-in and a trust store holding its certificate; a hosts file that
# maps backend.example to this machine.
if [ ! -f "$target/trust.p12" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -dname CN=backend.example \
    -ext SAN=dns:backend.example -validity 3650 -keystore "$target/backend.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias backend -keystore "$target/backend.p12" -storepass changeit -file "$target/backend.crt"
  keytool -importcert -noprompt -alias backend -file "$target/backend.crt" -keystore "$target/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 localhost\n127.0.0.1 backend.example\n' > "$target/hosts"
