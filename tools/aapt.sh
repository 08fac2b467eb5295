#!/usr/bin/env bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied, puts their classes on the
# class path and compiles the app's res/ with theirs into R.java and the resources file that
# Robolectric reads (com/android/tools/test_config.properties points at it).
set -euo pipefail

FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
	echo "aapt.sh: aapt or $FRAMEWORK_RES is missing: apt-get install -y aapt android-framework-res" >&2
	exit 1
fi

unpack() { # aar, folder
	rm -rf "$2"
	mkdir -p "$2"
	if command -v unzip >/dev/null; then
		unzip -q -o "$1" -d "$2"
	else
		(cd "$2" && jar xf "$1")
	fi
}

extract_jars() { # unpacked aar, classes dir
	local jar
	mkdir -p "$2"
	for jar in "$1"/classes.jar "$1"/libs/*.jar; do
		if [ -f "$jar" ]; then
			if command -v unzip >/dev/null; then
				unzip -q -o "$jar" -d "$2"
			else
				(cd "$2" && jar xf "$jar")
			fi
		fi
	done
}

overlays=()
packages=()
for aar in "$AAR_DIR"/main/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$AAR_DIR/main/$name"
	unpack "$aar" "$dir"
	extract_jars "$dir" "$CLASSES_DIR"
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	if [ -n "$pkg" ]; then
		packages+=("$pkg")
	fi
	if [ -d "$dir/res" ] && [[ ",$AAPT_SKIP_RES," != *",$name,"* ]]; then
		for values in "$dir"/res/values*/*.xml; do
			if [ -f "$values" ]; then
				sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$values"
			fi
		done
		overlays+=(-S "$dir/res")
	fi
done
if compgen -G "$AAR_DIR/test/*.aar" >/dev/null; then
	for aar in "$AAR_DIR"/test/*.aar; do
		dir="$AAR_DIR/test/$(basename "$aar" .aar)"
		unpack "$aar" "$dir"
		extract_jars "$dir" "$TEST_CLASSES_DIR"
	done
fi

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
if [ -d "$ASSETS_DIR" ]; then
	assets=(-A "$ASSETS_DIR")
fi
mkdir -p "$R_DIR" "$(dirname "$RESOURCE_APK")"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" \
	-S "$RES_DIR" "${overlays[@]}" "${assets[@]}" --extra-packages "$extra" \
	-J "$R_DIR" -F "$RESOURCE_APK"
