#!/usr/bin/env bash
# Run by Maven at generate-sources: fetches the Android libraries of android-deps.txt, unpacks
# their classes into target/classes (Maven puts no AAR on a class path) and builds the resources
# with aapt. Arguments: the local Maven repository and offline=true|false.
set -euo pipefail
t=target
mkdir -p $t/aar $t/gen $t/classes/META-INF/services $t/classes/com/android/tools
if [ ! -f $t/aar/.done ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version><build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>${project.basedir}/aar</outputDirectory><prependGroupId>true</prependGroupId><artifactItems>'
    while IFS=: read -r g a v type; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type></artifactItem>"
    done < android-deps.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > $t/android-deps-pom.xml
  mvn -q -B $([ "$2" = offline=true ] && echo -o) -Dmaven.repo.local="$1" -f $t/android-deps-pom.xml dependency:copy
  for aar in $t/aar/*.aar; do unzip -qo "$aar" -d "${aar%.aar}"; done
  for jar in $t/aar/*.jar $t/aar/*/classes.jar $(ls $t/aar/*/libs/*.jar 2>/dev/null); do
    # Service files are appended (two libraries may name one service); no other file is overwritten.
    for service in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
      unzip -p "$jar" "$service" >> "$t/classes/$service"
    done
    unzip -qn "$jar" -d $t/classes
  done
  rm -f $t/classes/META-INF/{MANIFEST.MF,*.SF,*.RSA,*.DSA}
  touch $t/aar/.done
fi
rm -rf $t/res $t/gen && mkdir -p $t/res $t/gen
res=(-S src/main/res) packages=()
for lib in $t/aar/*/; do
  name=$(basename "$lib")
  if [ -d "$lib/res" ]; then
    cp -r "$lib/res" "$t/res/$name"
    find "$t/res/$name" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    res+=(-S "$t/res/$name")
  fi
  if [ -s "$lib/R.txt" ]; then packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/gen -F $t/resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm $t/gen/com/example/morecambewalks/R.java
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.morecambewalks\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/classes/com/android/tools/test_config.properties
