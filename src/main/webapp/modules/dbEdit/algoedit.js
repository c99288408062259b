/* The algorithm editor (dbEdit.AddQuestion): its buttons post the text of the algorithm box with
   actionID "Refresh algorithm"; the designer adds a statement "$name=expression;" to it. The page
   defines the messages msgScriptAlgoEditConfirmDeleteAlgorithm and ScriptAlgoedit*Label. */

function algorithmBox() { return document.forms['cgiForm'].elements['algorithm']; }

/* Draws the variables anew; the Maple fields are kept, and the designer while it is shown. */
function doRefresh() {
  var form = document.forms['cgiForm'];
  setField(form, 'retainMapleFields', 'true');
  if (!form.elements['showDesigner'] && document.getElementById('designer')) { setField(form, 'showDesigner', 'true'); }
  doAction('Refresh algorithm');
}

function clear() {
  if (confirm(msgScriptAlgoEditConfirmDeleteAlgorithm)) { algorithmBox().value = ''; }
}

/* The page again, with or without the designer. */
function showDesigner(show) {
  setField(document.forms['cgiForm'], 'showDesigner', show ? 'true' : 'false');
  doRefresh();
}

/* The designer: a variable named as the algorithm names them, given an expression. */
function addVariable() {
  var name = prompt(ScriptAlgoeditEnterVariableNameLabel, '');
  if (name === null) { return; }
  name = name.replace(/^\s*\$?|\s*$/g, '');
  if (!/^[A-Za-z_][A-Za-z_0-9]*$/.test(name)) { alert(ScriptAlgoeditVariableNameSyntaxLabel); return; }
  var expr = prompt(ScriptAlgoeditEnterVariableExpressionLabel, '');
  if (expr === null || expr.replace(/\s+/g, '') === '') { return; }
  var box = algorithmBox(), text = box.value.replace(/\s*$/, '');
  box.value = (text === '' ? '' : text + '\n') + '$' + name + '=' + expr + ';\n';
}
