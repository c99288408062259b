// Course module pages: the checks made before an action is posted (doAction is in modules/scripts/frame.js).

// The names of the checked module boxes (mod9_<i> for modules, mod_<i> for legacy ones).
function selectedModules() {
    var form = document.getElementById('cgiForm'), names = [];
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.type == 'checkbox' && e.checked && /^mod9?_\d+$/.test(e.name)) {
            names.push(e.name);
        }
    }
    return names;
}

// The check-all box of a list: every box of the list (prefix_<i>) takes its state.
function selectAll(prefix, on) {
    var form = document.getElementById('cgiForm');
    for (var i = 0; i < form.elements.length; i++) {
        var e = form.elements[i];
        if (e.type == 'checkbox' && e.name.indexOf(prefix + '_') == 0 && /^\d+$/.test(e.name.substring(prefix.length + 1))) {
            e.checked = on;
        }
    }
}

function doAddModule9() { doAction('add module9'); }
function doAdd92() { doAction('add module9 2'); }
function doAdd2() { doAction('add module 2'); }

function named() {
    var form = document.getElementById('cgiForm');
    if (form.elements['name'].value.replace(/\s+/g, '') == '') {
        alert(alertMustNameCourseModule);
        return false;
    }
    return true;
}
function doAdd93() { if (named()) doAction('add module9 3'); }
function doAdd3() { if (named()) doAction('add module 3'); }

function doUploadModule() { doAction('upload module'); }
function doInstallModule9() { doAction('install module9'); }
function doInstallModule() { doAction('install module'); }
function doSaveModule2() { doAction('save module 2'); }

function doViewModule() {
    if (selectedModules().length < 1) { alert(alertMustSelectAtLeastOneCM); return; }
    doAction('view module');
}
function doSaveModule() {
    if (selectedModules().length != 1) { alert(alertMustSelectExactlyOneCM); return; }
    doAction('save module');
}
function doRemoveManifest() {
    if (selectedModules().length < 1) { alert(alertMustSelectAtLeastOneCM); return; }
    if (confirm(alertThisWillDeleteOnlyCourseModuleIndex)) doAction('remove manifest');
}
function doRemoveModule() {
    if (confirm(alertThisWillExpungeAllSelectedItems)) doAction('remove module');
}
