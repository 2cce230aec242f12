// Runs in phase "generate-sources" (gmavenplus execute; bindings: project, session, log), after
// tools/android-deps.groovy has unpacked the AARs and written target/aar/android-libraries.tsv.
//
//  1. merges the library manifests into src/main/AndroidManifest.xml (a small subset of AGP's merger:
//     permissions, <application> attributes and components, provider meta-data; ${applicationId});
//  2. copies library res/ dirs, rewriting what Debian's aapt (Android 10, v1) cannot read:
//     aapt2's <id name=".."/> shorthand, and framework attributes newer than API 29 (android:lStar);
//  3. turns the hand-kept R.java (src/main/java/<package>/R.java) into a public.xml, so aapt keeps
//     every id of it (R.drawable.x stays 0x7f080093);
//  4. runs aapt: app res first (wins), then each library as an overlay; -I framework-res.apk (API 29);
//     writes target/aapt/resources.ap_ and R.txt;
//  5. writes one R.java per library package (its own symbols from the AAR's R.txt, values from the
//     merged R.txt) to target/generated-sources/android-r, a compile source root;
//  6. checks that aapt kept every id of the hand-kept R.java;
//  7. writes com/android/tools/test_config.properties into target/test-classes: Robolectric 4.18
//     reads android_merged_manifest, android_resource_apk and android_custom_package from it.
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import java.security.MessageDigest

def t0 = System.currentTimeMillis()
def base = project.basedir
def target = new File(project.build.directory)
def props = project.properties
def aapt = props.getProperty('android.aapt', 'aapt')
def frameworkRes = new File(props.getProperty('android.frameworkRes', '/usr/share/android-framework-res/framework-res.apk'))
def manifestSrc = new File(base, 'src/main/AndroidManifest.xml')
def resSrc = new File(base, 'src/main/res')
def assetsSrc = new File(base, 'src/main/assets')
def work = new File(target, 'aapt')
def genDir = new File(target, 'generated-sources/android-r')
def ANDROID = 'http://schemas.android.com/apk/res/android'
def TOOLS = 'http://schemas.android.com/tools'

if (!frameworkRes.isFile()) throw new IllegalStateException("${frameworkRes} missing: apt-get install aapt android-framework-res")
def libraries = new File(target, 'aar/android-libraries.tsv').readLines().findAll { it.trim() }.collect {
    def (pkg, dir, scope, gav) = it.split('\t')
    [pkg: pkg, dir: new File(dir), scope: scope, gav: gav]
}

// framework attributes aapt knows (framework-res.apk is API 29)
work.mkdirs()
def fwAttrsFile = new File(work, 'framework-attrs.txt')
if (!fwAttrsFile.isFile() || fwAttrsFile.lastModified() < frameworkRes.lastModified()) {
    def dump = [aapt, 'dump', 'resources', frameworkRes.absolutePath].execute()
    def text = new StringBuilder()
    dump.consumeProcessOutput(text, new StringBuilder())
    dump.waitFor()
    def names = (text =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/([A-Za-z0-9_]+)/).collect { it[1] } as TreeSet
    fwAttrsFile.text = names.join('\n')
}
def fwAttrs = fwAttrsFile.readLines() as Set

// ---- 1. manifest merge ----------------------------------------------------------------------------
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def parseXml = { String text -> dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes('UTF-8'))) }
def appDoc = parseXml(manifestSrc.getText('UTF-8'))
def appRoot = appDoc.documentElement
def appPackage = appRoot.getAttribute('package')
if (!appPackage) throw new IllegalStateException('src/main/AndroidManifest.xml needs package="..."')
def childElements = { el, String tag = null ->
    def out = []
    def nl = el.childNodes
    for (int i = 0; i < nl.length; i++) {
        def n = nl.item(i)
        if (n.nodeType == org.w3c.dom.Node.ELEMENT_NODE && (tag == null || n.nodeName == tag)) out << n
    }
    out
}
def nameOf = { el -> el.getAttributeNS(ANDROID, 'name') }
def stripTools
stripTools = { el ->
    def attrs = el.attributes
    for (int i = attrs.length - 1; i >= 0; i--) {
        def a = attrs.item(i)
        if (a.namespaceURI == TOOLS || (a.nodeName == 'xmlns:tools')) el.removeAttributeNode(a)
    }
    childElements(el).each { stripTools(it) }
}
def appApplication = childElements(appRoot, 'application')[0]
if (appApplication == null) {
    appApplication = appDoc.createElement('application')
    appRoot.appendChild(appApplication)
}
libraries.each { lib ->
    def mf = new File(lib.dir, 'AndroidManifest.xml')
    if (!mf.isFile()) return
    def libRoot = parseXml(mf.getText('UTF-8').replace('${applicationId}', appPackage)).documentElement
    ['permission', 'uses-permission', 'uses-feature'].each { tag ->
        childElements(libRoot, tag).each { el ->
            if (!childElements(appRoot, tag).any { nameOf(it) == nameOf(el) }) {
                def copy = appDoc.importNode(el, true)
                stripTools(copy)
                appRoot.insertBefore(copy, appApplication)
            }
        }
    }
    def libApp = childElements(libRoot, 'application')[0]
    if (libApp == null) return
    def attrs = libApp.attributes
    for (int i = 0; i < attrs.length; i++) {
        def a = attrs.item(i)
        if (a.namespaceURI == ANDROID && !appApplication.hasAttributeNS(ANDROID, a.localName)) {
            appApplication.setAttributeNS(ANDROID, 'android:' + a.localName, a.value)
        }
    }
    childElements(libApp).each { el ->
        def same = childElements(appApplication, el.nodeName).find { nameOf(it) == nameOf(el) }
        if (same == null) {
            def copy = appDoc.importNode(el, true)
            stripTools(copy)
            appApplication.appendChild(copy)
        } else {
            childElements(el, 'meta-data').each { md ->     // e.g. androidx.startup initializers
                if (!childElements(same, 'meta-data').any { nameOf(it) == nameOf(md) }) {
                    def copy = appDoc.importNode(md, true)
                    stripTools(copy)
                    same.appendChild(copy)
                }
            }
        }
    }
}
stripTools(appRoot)
def dropBlank
dropBlank = { node ->          // whitespace-only text nodes, so that the output indents cleanly
    def kids = node.childNodes
    for (int i = kids.length - 1; i >= 0; i--) {
        def k = kids.item(i)
        if (k.nodeType == org.w3c.dom.Node.TEXT_NODE && !k.nodeValue.trim()) node.removeChild(k)
        else if (k.nodeType == org.w3c.dom.Node.ELEMENT_NODE) dropBlank(k)
    }
}
dropBlank(appRoot)
work.mkdirs()
def writeXml = { doc, File f ->
    def tf = TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty(OutputKeys.INDENT, 'yes')
    tf.setOutputProperty('{http://xml.apache.org/xslt}indent-amount', '4')
    def sw = new StringWriter()
    tf.transform(new DOMSource(doc), new StreamResult(sw))
    f.setText(sw.toString(), 'UTF-8')
}
// the full merged manifest is what Robolectric reads (android_merged_manifest)
def mergedManifest = new File(work, 'AndroidManifest.xml')
writeXml(appDoc, mergedManifest)
// aapt gets a copy without the android: attributes that API 29 does not know
// (e.g. enableOnBackInvokedCallback, localeConfig): it would refuse them
def dropped = [] as TreeSet
def dropNewAttrs
dropNewAttrs = { el ->
    def attrs = el.attributes
    for (int i = attrs.length - 1; i >= 0; i--) {
        def a = attrs.item(i)
        if (a.namespaceURI == ANDROID && !(a.localName in fwAttrs)) { dropped << a.localName; el.removeAttributeNode(a) }
    }
    childElements(el).each { dropNewAttrs(it) }
}
def aaptDoc = appDoc.cloneNode(true)
dropNewAttrs(aaptDoc.documentElement)
def aaptManifest = new File(work, 'aapt-manifest/AndroidManifest.xml')   // aapt wants this file name
aaptManifest.parentFile.mkdirs()
writeXml(aaptDoc, aaptManifest)
if (dropped) log.warn("android-resources: left out of aapt's manifest (newer than API 29): ${dropped}")

// ---- 2. library res, rewritten for aapt v1 -----------------------------------------------------------
def libResRoot = new File(work, 'libres')
def overlays = []
libraries.eachWithIndex { lib, i ->
    def res = new File(lib.dir, 'res')
    if (!res.isDirectory()) return
    def dst = new File(libResRoot, lib.dir.name)
    def stamp = new File(libResRoot, lib.dir.name + '.stamp')   // outside the res dir: aapt would list it
    def sig = new File(lib.dir, '.stamp').text
    if (!(stamp.isFile() && stamp.text == sig)) {
        dst.deleteDir()
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def rel = res.toPath().relativize(f.toPath()).toString()
            def out = new File(dst, rel)
            out.parentFile.mkdirs()
            if (rel.startsWith('values') && f.name.endsWith('.xml')) {
                def s = f.getText('UTF-8')
                s = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                s = s.replaceAll(/<attr\s+name="android:([A-Za-z0-9_]+)"\s*\/>/) { all, n -> n in fwAttrs ? all : "<!-- dropped android:${n} (newer than API 29) -->" }
                s = s.replaceAll(/(?s)<item\s+name="android:([A-Za-z0-9_]+)"[^>]*>.*?<\/item>/) { all, n -> n in fwAttrs ? all : "<!-- dropped android:${n} -->" }
                out.setText(s, 'UTF-8')
            } else {
                java.nio.file.Files.copy(f.toPath(), out.toPath())
            }
        }
        stamp.text = sig
    }
    overlays << dst
}

// ---- 3. public.xml from the hand-kept R.java --------------------------------------------------------
def handR = new File(base, "src/main/java/${appPackage.replace('.', '/')}/R.java")
def handIds = [:]   // "type/rname" -> id
if (handR.isFile()) {
    def type = null
    handR.eachLine { line ->
        def c = (line =~ /static\s+final\s+class\s+(\w+)/)
        if (c.find()) { type = c.group(1); return }
        def f = (line =~ /static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0x7[fF][0-9a-fA-F]{6})/)
        if (type && type != 'styleable' && f.find()) handIds["${type}/${f.group(1)}".toString()] = f.group(2).toLowerCase()
    }
}
// the app's resource names per type (R uses '_' where a style name has '.')
def appNames = [:].withDefault { [:] }
if (resSrc.isDirectory()) {
    resSrc.eachDir { d ->
        def t = d.name.split('-')[0]
        if (t == 'values') {
            d.eachFileMatch(~/.*\.xml/) { f ->
                if (f.name == 'public.xml') return
                (f.getText('UTF-8') =~ /<(string|color|dimen|bool|integer|style|array|string-array|integer-array|plurals|attr|item|declare-styleable|id|fraction|drawable)\b([^>]*?)\bname="([^"]+)"([^>]*)>/).each { m ->
                    def tag = m[1]; def rest = m[2] + m[4]; def name = m[3]
                    def typ = tag == 'item' ? ((rest =~ /type="([^"]+)"/).with { it.find() ? it.group(1) : null }) :
                              tag in ['string-array', 'integer-array'] ? 'array' : tag
                    if (typ && typ != 'declare-styleable') appNames[typ][name.replace('.', '_')] = name
                }
            }
        } else {
            d.eachFile { f -> if (f.isFile()) appNames[t][f.name.replaceFirst(/\..*$/, '')] = f.name.replaceFirst(/\..*$/, '') }
        }
    }
}
def publicDir = new File(work, 'public/values')
publicDir.mkdirs()
def publicXml = new StringBuilder('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
def missing = []
handIds.each { k, id ->
    def (type, rname) = k.split('/')
    def name = appNames[type][rname]
    if (name == null && type == 'id') name = rname
    if (name == null) { missing << k; return }
    if (type == 'id') publicXml << "  <item type=\"id\" name=\"${name}\"/>\n"
    publicXml << "  <public type=\"${type}\" name=\"${name}\" id=\"${id}\"/>\n"
}
publicXml << '</resources>\n'
new File(publicDir, 'public.xml').setText(publicXml.toString(), 'UTF-8')
if (missing) log.warn("android-resources: R.java names without a resource (ids not reserved): ${missing}")

// ---- 4. aapt -----------------------------------------------------------------------------------------
def apk = new File(work, 'resources.ap_')
def rDir = new File(work, 'r')
rDir.mkdirs()
def cmd = [aapt, 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', aaptManifest.absolutePath, '-I', frameworkRes.absolutePath,
           '-F', apk.absolutePath, '-J', rDir.absolutePath, '--output-text-symbols', rDir.absolutePath]
if (resSrc.isDirectory()) cmd += ['-S', resSrc.absolutePath]
cmd += ['-S', publicDir.parentFile.absolutePath]
overlays.each { cmd += ['-S', it.absolutePath] }
if (assetsSrc.isDirectory()) cmd += ['-A', assetsSrc.absolutePath]
// fingerprint the inputs: skip aapt when nothing changed
def md = MessageDigest.getInstance('SHA-256')
md.update(cmd.join(' ').getBytes('UTF-8'))
md.update(aaptManifest.bytes)
md.update(publicXml.toString().getBytes('UTF-8'))
([resSrc, assetsSrc].findAll { it.isDirectory() }).each { d ->
    d.eachFileRecurse(groovy.io.FileType.FILES) { f -> md.update("${f}|${f.length()}|${f.lastModified()}".getBytes('UTF-8')) }
}
overlays.each { md.update(new File(libResRoot, it.name + '.stamp').bytes) }
def fingerprint = md.digest().encodeHex().toString()
def fpFile = new File(work, '.fingerprint')
def rTxt = new File(rDir, 'R.txt')
if (!(fpFile.isFile() && fpFile.text == fingerprint && apk.isFile() && rTxt.isFile())) {
    def proc = cmd.execute()
    def out = new StringBuilder(), err = new StringBuilder()
    proc.consumeProcessOutput(out, err)
    int rc = proc.waitFor()
    if (rc != 0) throw new IllegalStateException("aapt failed (${rc}):\n${err}\n${out}\ncommand: ${cmd.join(' ')}")
    fpFile.text = fingerprint
}

// ---- 5. library R classes ----------------------------------------------------------------------------
def merged = [:]          // "type name" -> value text
rTxt.eachLine { l ->
    def m = (l =~ /^(int(?:\[\])?)\s+(\w+)\s+(\w+)\s+(.*)$/)
    if (m.find()) merged["${m.group(2)} ${m.group(3)}".toString()] = [kind: m.group(1), value: m.group(4).trim()]
}
genDir.deleteDir()
def testGenDir = new File(target, 'generated-test-sources/android-r')
testGenDir.deleteDir()
def byPackage = [:].withDefault { new LinkedHashMap() }   // package -> "type name" -> entry
def testOnly = libraries.groupBy { it.pkg }.findAll { pkg, libs -> libs.every { it.scope == 'test' } }.keySet()
libraries.each { lib ->
    def libR = new File(lib.dir, 'R.txt')
    if (!libR.isFile() || lib.pkg == appPackage) return
    libR.eachLine { l ->
        def m = (l =~ /^(int(?:\[\])?)\s+(\w+)\s+(\w+)\s+/)
        if (m.find()) byPackage[lib.pkg]["${m.group(2)} ${m.group(3)}".toString()] = true
    }
}
int fields = 0, absent = 0
byPackage.each { pkg, keys ->
    def types = new TreeMap()
    keys.keySet().each { k ->
        def e = merged[k]
        if (e == null) { absent++; return }            // e.g. a dropped android:lStar styleable index
        def (type, name) = k.split(' ')
        types.computeIfAbsent(type) { [] } << "        public static final ${e.kind} ${name} = ${e.value};"
        fields++
    }
    def src = new StringBuilder("package ${pkg};\n\n/** Generated by tools/android-resources.groovy from aapt's R.txt. */\npublic final class R {\n    private R() {}\n")
    types.each { t, lines -> src << "    public static final class ${t} {\n        private ${t}() {}\n" << lines.join('\n') << "\n    }\n" }
    src << '}\n'
    def f = new File(pkg in testOnly ? testGenDir : genDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.setText(src.toString(), 'UTF-8')
}
project.addCompileSourceRoot(genDir.absolutePath)
if (testGenDir.isDirectory()) project.addTestCompileSourceRoot(testGenDir.absolutePath)

// ---- 6. the hand-kept ids must have survived -----------------------------------------------------------
def wrong = []
handIds.each { k, id ->
    def (type, rname) = k.split('/')
    def e = merged["${type} ${rname}".toString()]
    if (e != null && e.value.toLowerCase() != id) wrong << "${type}.${rname}: R.java ${id}, aapt ${e.value}"
}
if (wrong) throw new IllegalStateException("aapt did not keep the ids of R.java:\n  " + wrong.join('\n  '))

// ---- 7. Robolectric's build-system properties ---------------------------------------------------------
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def p = new Properties()
p.setProperty('android_merged_manifest', mergedManifest.absolutePath)
p.setProperty('android_resource_apk', apk.absolutePath)
p.setProperty('android_custom_package', appPackage)
cfg.withWriter('UTF-8') { p.store(it, 'generated by tools/android-resources.groovy') }

log.info("android-resources: ${overlays.size()} library res dirs, ${handIds.size()} fixed ids, " +
         "${byPackage.size()} library R classes (${fields} fields, ${absent} symbols absent), " +
         "${apk.name} ${apk.length() >> 10} KiB (${System.currentTimeMillis() - t0} ms)")
