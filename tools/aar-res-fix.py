"""Build helper for tools/android-prep.sh: rewrites the values of an AAR's res folder into the
form that Debian's aapt (v1) reads: <id name=".."/> as <item type="id" ../>, android attributes without a format, and each
attribute named once inside a declare-styleable."""
import re, sys, pathlib

for f in pathlib.Path(sys.argv[1]).glob('values*/*.xml'):
    t = f.read_text(encoding='utf-8')
    t2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)

    def dedupe(m):
        seen = set()
        def one(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'<attr name="([^"]+)"(?:\s*/>|[^/]*?>.*?</attr>)', one, m.group(0), flags=re.S)
    t2 = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t2)
    t2 = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, t2, flags=re.S)
    if t2 != t:
        f.write_text(t2, encoding='utf-8')
