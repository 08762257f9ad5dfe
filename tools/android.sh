#!/usr/bin/env bash
# Android part of the build, run by exec-maven-plugin in generate-sources (cwd = project dir).
# Args: <maven local repository> <maven home>. Not incremental: each run starts from scratch.
set -euo pipefail
REPO=$1 MVN=$2/bin/mvn
FW=/usr/share/android-framework-res/framework-res.apk   # API 29
A=target/android S=target/src C=target/classes T=target/test-classes
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
list() { sed -e 's/#.*//' -e '/^ *$/d' "$1"; }   # list file minus comments and blank lines

# 1. Debian tools: aapt (Android 10's aapt1), framework-res.apk, unzip
need=$(command -v aapt >/dev/null || echo aapt; [ -f $FW ] || echo android-framework-res
       command -v unzip >/dev/null || echo unzip)
if [ -n "$need" ]; then
  SUDO=$([ "$(id -u)" = 0 ] || echo sudo)
  $SUDO apt-get update -qq
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi
rm -rf $A $S $C $T; mkdir -p $A/aar $S $C $T

# 2. Sources (the pom's sourceDirectory): src/main/java, plus stubs/ but stubs/server
cp -r src/main/java/. $S
if [ -d stubs ]; then   # a stub may never replace a compiled file
  for f in $(cd stubs && find . -path ./server -prune -o -type f -print); do
    [ ! -e $S/$f ] || { echo "$f is in both stubs/ and src/main/java" >&2; exit 1; }
  done
  cp -r stubs/. $S; rm -rf $S/server
fi

# 3. deps.txt -> "<file in local repo> <scope>"; if any file is missing, one nested Maven call
#    (throwaway pom, every transitive edge excluded) downloads them
list deps.txt | awk -F: -v r="$REPO" '{g=$1; gsub(/\./,"/",g); t=$4?$4:"jar"
  print r"/"g"/"$2"/"$3"/"$2"-"$3"."t, $5}' > $A/deps.lst
if ! cut -d' ' -f1 $A/deps.lst | xargs ls >/dev/null 2>&1; then
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
    list deps.txt | awk -F: '{printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, $2, $3, $4?$4:"jar"}'
    echo '</dependencies></project>'; } > $A/deps.xml
  "$MVN" -B -q -f $A/deps.xml -Dmaven.repo.local="$REPO" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve
fi

# 4. Classes of every jar/AAR -> target/classes (test: target/test-classes), as Maven cannot put
#    a computed class path on kotlinc/javac/surefire. Main AARs: res/ -> aapt, package -> R.
RES=() PKGS=()
while read -r f scope; do
  out=$C; [ "$scope" != test ] || out=$T
  case $f in *.jar) unzip -qo "$f" -d $out; continue;; esac
  d=$A/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
  [ "$scope" != test ] || continue
  [ ! -d "$d/res" ] || RES+=(-S "$d/res")
  PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done < $A/deps.lst

# 5. aapt2-only syntax in AAR resources -> aapt1: <id name=>, format= on android: attributes,
#    @id/ used before its @+id/
find $A/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find $A/aar -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +

# 6. aapt: resources.ap_ (Robolectric's binary resources; the first -S wins) + the app's R.java
args=(-M src/main/AndroidManifest.xml -I $FW -S src/main/res "${RES[@]}" -J $S -F $A/resources.ap_)
[ ! -d src/main/assets ] || args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors "${args[@]}" > $A/aapt.log 2>&1 ||
  { grep -v '^ResourceType W' $A/aapt.log >&2; exit 1; }

# 7. Library R classes (AARs ship none; their code reads <pkg>.R$attr.x ...) as empty subclasses
#    of the app's R inner classes: the JVM resolves each static field through the superclass
R=$S/${PKG//.//}/R.java
sed -i 's/public static final class/public static class/' $R
types=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' $R)
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG"); do
  mkdir -p $S/${p//.//}
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static final class $t extends $PKG.R.$t {}"; done
    echo "}"; } > $S/${p//.//}/R.java
done

# 8. Robolectric's build-system input, read from the test class path
mkdir -p $T/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$A/resources.ap_" "$PKG" > $T/com/android/tools/test_config.properties
