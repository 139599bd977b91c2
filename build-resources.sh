#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar (target/aar-test for tests),
# puts their classes on the class path, and runs Debian's aapt to make R and the resource package.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets

res_args=()
packages=()
unpack() { # $1 aar folder, $2 where its classes go
	for aar in "$1"/*.aar; do
		[ -e "$aar" ] || continue
		dir="$T/aar-unpacked/$(basename "$aar" .aar)"
		if [ ! -d "$dir" ]; then
			mkdir -p "$dir"
			unzip -q -o "$aar" -d "$dir"
		fi
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
		if [ "$2" = "$T/classes" ]; then
			[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
			pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
			[ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
		fi
	done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
	-M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
	--extra-packages "$extra" -A src/main/assets -I "$FRAMEWORK" -F "$T/resources.ap_"

abs=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$abs/src/main/AndroidManifest.xml
android_merged_assets=$abs/src/main/assets
android_resource_apk=$abs/$T/resources.ap_
android_custom_package=com.veltera.applock
EOF
