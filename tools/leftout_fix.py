#!/usr/bin/env python3
"""Run from a worktree root. Recomputes pom.xml's left-out list: everything that compiles comes in.
1. `mvn -o -Pwhole compile` lists every file with an error; the left-out list becomes those files
   (plus the Kotlin files already left out, which -Pwhole does not compile);
2. plain `mvn -o compile` repeated, leaving out each newly failing file (a file that used a left-out one),
   until the build is green. Prints what it did. Takes a few minutes."""
import os, re, subprocess, sys
ROOT = os.getcwd(); POM = os.path.join(ROOT, 'pom.xml')
def setx(ex):
    p = open(POM).read()
    a = p.index('<patternset id="left-out">') + len('<patternset id="left-out">'); b = p.index('</patternset>', a)
    p = p[:a] + ''.join('\n                  <exclude name="%s"/>' % e for e in sorted(ex)) + '\n                ' + p[b:]
    open(POM, 'w').write(p)
def getx():
    p = open(POM).read(); a = p.index('<patternset id="left-out">'); b = p.index('</patternset>', a)
    return set(re.findall(r'<exclude name="([^"]+)"/>', p[a:b]))
def run(extra=[]):
    r = subprocess.run(['mvn', '-B', '-o', 'compile'] + extra, cwd=ROOT, capture_output=True, text=True)
    files = set(m.group(1) for m in re.finditer(r'\[ERROR\] \S*?/(?:target/src-in|src/main/java)/(\S+?\.(?:java|kt))', r.stdout))
    return r.returncode, files, r.stdout
ex = getx()
rc, files, out = run(['-Pwhole'])
if not files and rc != 0:
    print(out[-3000:]); sys.exit(1)
ex = (files & ex) | {e for e in ex if e.endswith('.kt')} | (files - ex)
print('whole: files with errors', len(files)); setx(ex)
while True:
    rc, files, out = run()
    print('compile rc', rc, 'failing', len(files), 'left out', len(ex)); sys.stdout.flush()
    if rc == 0: break
    new = files - ex
    if not new: print(out[-3000:]); sys.exit(1)
    ex |= new; setx(ex)
