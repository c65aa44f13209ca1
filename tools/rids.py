"""Resource ids for tools/resources.sh.
ids: stable-ids list from the given R.java files; check: fail on any R.java id missing or moved in the
linked R.txt; libs: one R class per library package with the linked ids."""
import glob, os, re, sys

R_FILES = ['src/main/java/com/obtebex/app/R.java', 'src/main/java/com/miratra/core/R.java']


def given():
    out = {}
    for f in R_FILES:
        t = None
        for line in open(f):
            m = re.search(r'class (\w+)\s*\{', line)
            if m:
                t = m.group(1)
            m = re.search(r'static int (\w+) = (\d+);', line)
            if m:
                out[(t, m.group(1))] = int(m.group(2))
    return out


def res_names():
    """Field name -> resource name, for names with dots (styles)."""
    names = {}
    for f in glob.glob('src/main/res/values*/*.xml'):
        for n in re.findall(r'<style\s+name="([^"]+)"', open(f).read()):
            names[n.replace('.', '_')] = n
    return names


def linked(path):
    out = {}
    for line in open(path):
        p = line.split(None, 3)
        out[(p[1], p[2])] = (p[0], p[3].strip())
    return out


cmd = sys.argv[1]
if cmd == 'ids':
    names = res_names()
    for (t, n), v in sorted(given().items(), key=lambda e: e[1]):
        print('com.obtebex.app:%s/%s = 0x%08x' % (t, names.get(n, n) if t == 'style' else n, v))
elif cmd == 'check':
    table = linked(sys.argv[2])
    bad = [(t, n, v, table.get((t, n))) for (t, n), v in given().items()
           if (t, n) not in table or int(table[(t, n)][1], 16) != v]
    for b in bad:
        print('R.java %s/%s = 0x%08x, linked: %s' % b)
    if bad:
        sys.exit('resources: %d given ids not kept' % len(bad))
elif cmd == 'libs':
    table, aars, out = linked(sys.argv[2]), sys.argv[3], sys.argv[4]
    pkgs = {}
    for d in sorted(glob.glob(aars + '/*')):
        if not os.path.isfile(d + '/R.txt') or not os.path.isfile(d + '/AndroidManifest.xml'):
            continue
        pkg = re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1)
        for line in open(d + '/R.txt'):
            p = line.split(None, 3)
            if len(p) == 4 and (p[1], p[2]) in table:
                pkgs.setdefault(pkg, set()).add((p[1], p[2]))
    for pkg, entries in pkgs.items():
        if pkg == 'com.obtebex.app':
            continue
        os.makedirs(os.path.join(out, *pkg.split('.')), exist_ok=True)
        with open(os.path.join(out, *pkg.split('.'), 'R.java'), 'w') as f:
            f.write('package %s;\n\npublic final class R {\n' % pkg)
            for t in sorted({t for t, _ in entries}):
                f.write('  public static final class %s {\n' % t)
                for (tt, n) in sorted(entries):
                    if tt == t:
                        kind, v = table[(t, n)]
                        f.write('    public static %s %s = %s;\n' % (kind, n, v.replace('{', 'new int[] {')
                                                                    if kind == 'int[]' else v))
                f.write('  }\n')
            f.write('}\n')
