#!/usr/bin/env python3
"""Run from a worktree root. Prints README's "## Left out of the build" section from pom.xml's left-out
list and a fresh `mvn -o -Pwhole compile` (what each file still misses, as javac names it)."""
import re, subprocess, collections, os
p = open('pom.xml').read()
a = p.index('<patternset id="left-out">'); b = p.index('</patternset>', a)
ex = sorted(re.findall(r'<exclude name="([^"]+)"/>', p[a:b]))
log = subprocess.run(['mvn', '-B', '-o', '-Pwhole', 'compile'], capture_output=True, text=True).stdout.split('\n')
miss = collections.defaultdict(set)
for i, l in enumerate(log):
    m = re.match(r'\[ERROR\] \S*?/(?:target/src-in|src/main/java)/(\S+?\.(?:java|kt)):\[\d+,\d+\] (.*)', l)
    if not m:
        continue
    f, msg = m.group(1), m.group(2)
    s = None
    for j in range(i + 1, min(i + 3, len(log))):
        mm = re.search(r'symbol:\s+(class|variable|method) (\w+)', log[j])
        if mm:
            s = mm.group(2) + ('()' if mm.group(1) == 'method' else '')
            break
    if s is None:
        mm = re.match(r'package (\S+) does not exist', msg)
        s = mm.group(1) if mm else ('listener methods' if 'does not override' in msg else 'types that differ')
    miss[f].add(s)
by_dir = collections.defaultdict(list)
for e in ex:
    by_dir[os.path.dirname(e)].append(e)
print('## Left out of the build\n')
print("pom.xml's `left-out` list, by folder. After each file: the names `mvn -Pwhole compile` still reports")
print('missing in it (classes, members, packages); a file with none waits only for other left-out files')
print('(most are in the big cycle of screens that reference each other and can only come in together).\n')
for d in sorted(by_dir):
    parts = []
    for e in by_dir[d]:
        n = os.path.basename(e).rsplit('.', 1)[0]
        w = sorted(miss.get(e, ()))
        parts.append(n + (' (' + ', '.join(w[:8]) + (', ...' if len(w) > 8 else '') + ')' if w else ''))
    print(f'- `{d}/`: ' + '; '.join(parts) + '.')
