// Runs in phase "generate-sources" (gmavenplus execute; bindings: project, log).
// Copies src/main/java into target/included-sources, the build's source root, less the files that
// excluded-sources.txt lists (one path under src/main/java a line; '#' starts a comment). Those
// files don't compile yet; the README says why, and each issue that brings one in deletes its line.
def base = project.basedir
def src = new File(base, 'src/main/java')
def out = new File(project.build.directory, 'included-sources')
def excluded = new File(base, 'excluded-sources.txt').readLines()
        .collect { it.replaceAll(/#.*/, '').trim() }.findAll { it } as Set
def unknown = excluded.findAll { !new File(src, it).isFile() }
if (unknown) throw new IllegalStateException("excluded-sources.txt names files that don't exist: ${unknown}")
out.deleteDir()
int n = 0
src.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = src.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (rel in excluded) return
    def dest = new File(out, rel)
    dest.parentFile.mkdirs()
    java.nio.file.Files.copy(f.toPath(), dest.toPath())
    n++
}
log.info("source-filter: ${n} files in the build, ${excluded.size()} left out (excluded-sources.txt)")
