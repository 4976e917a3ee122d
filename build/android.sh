#!/usr/bin/env bash
# Lo que Gradle haría por una app Android y Maven no hace: desempaca los AARs en el class path,
# enlaza los recursos (app + AARs) con aapt, genera los R de las bibliotecas y deja a Robolectric
# su test_config.properties. Lo llama exec-maven-plugin en generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar/x; GEN=$T/generated-sources/r
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $X

# 1. classes.jar y libs/*.jar de cada AAR: los de main a classes, los que sólo usan las pruebas a test-classes.
if [ ! -f $X/.hecho ]; then
  for a in $T/aar/todos/*.aar; do
    n=$(basename "$a" .aar); d=$X/$n; mkdir -p $d
    unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d $d 2>/dev/null || true
    dest=$T/test-classes; [ -f $T/aar/main/$n.aar ] && dest=$T/classes
    for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
    # aapt v1 no entiende <id name="x"/> ni android:lStar (API 31; se repone en el paso 4)
    [ -d $d/res ] && find $d/res -name '*.xml' -path '*values*' -exec sed -i -E -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
  done
  touch $X/.hecho
fi

# 2. aapt enlaza los recursos de la app y de los AARs de main.
res=(); paquetes=()
for a in $T/aar/main/*.aar; do
  d=$X/$(basename "$a" .aar)
  [ -d $d/res ] && res+=(-S $d/res)
  if [ -s $d/R.txt ]; then paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"); fi
done
rm -rf $T/r-tmp $GEN; mkdir -p $T/r-tmp $GEN
# foregroundServiceType="microphone" es de API 30: aapt (API 29) enlaza el manifiesto sin él.
sed 's/android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW --min-sdk-version 26 --target-sdk-version 35 \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -J $T/r-tmp -F $T/vela.ap_ >/dev/null

# 3. El R de la app es src/main/java/.../R.java: sus ids deben coincidir con los de aapt.
for id in $(grep -o '0x7f[0-9a-f]*' src/main/java/com/lanromex/vela/R.java); do
  grep -q "$id;" $T/r-tmp/com/lanromex/vela/R.java || { echo "id $id de R.java no está en los recursos" >&2; exit 1; }
done
rm -rf $T/r-tmp/com/lanromex
cp -r $T/r-tmp/. $GEN/

# 4. aapt (API 29) no conoce android:lStar; androidx.core lo lee: se repone en su styleable, en orden de id.
python3 - $GEN/androidx/core/R.java <<'PY'
import re, sys
p = sys.argv[1]; s = open(p).read()
m = re.search(r'ColorStateListItem = \{([^}]*)\}', s)
ids = [x.strip() for x in m.group(1).split(',') if x.strip()]
if '0x01010647' not in ids:
    attrs = re.findall(r'ColorStateListItem_(\w+) = (\d+);', s)
    nombres = {int(i): n for n, i in attrs}
    pares = sorted([(int(ids[i], 16), nombres[i]) for i in range(len(ids))] + [(0x01010647, 'android_lStar')])
    s = s.replace(m.group(0), 'ColorStateListItem = { ' + ', '.join('0x%08x' % v for v, _ in pares) + ' }')
    for i, (_, n) in enumerate(pares):
        if n == 'android_lStar':
            s = s.replace('public static int ColorStateListItem_alpha', 'public static int ColorStateListItem_android_lStar = %d;\n        public static int ColorStateListItem_alpha' % i, 1)
        else:
            s = re.sub(r'(ColorStateListItem_%s = )\d+;' % n, r'\g<1>%d;' % i, s)
    open(p, 'w').write(s)
PY

# 5. Robolectric encuentra manifiesto, recursos y apk de recursos aquí.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/vela.ap_
android_custom_package=com.lanromex.vela
P
