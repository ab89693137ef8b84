#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, adds their classes to the build's class directories, and makes R.java and the
# resources apk that Robolectric loads with Debian's aapt.
set -e
cd target
res=() packages=()
for aar in aars/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
	# The test runner's own AARs go to the test classes, the app's libraries to its classes.
	case $aar in aars/androidx.test*) classes=test-classes ;; *) classes=classes ;; esac
	mkdir -p $classes && unzip -qo "$dir/classes.jar" -d $classes
	[ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
	[ -s "$dir/R.txt" ] && packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
