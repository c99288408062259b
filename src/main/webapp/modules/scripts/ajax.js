/* Dynamic (Adaptive Inline) questions: a section is verified, and the guided solution shown and
   checked, without leaving the page. The question's fields (its parts, index, studentAttempts,
   correct, dynamicId, indexId, showHints) and the page's (version, testId, currPage,
   assignment_mode) are posted to contentmanager/DynamicGrader.do; the block it returns takes the
   place of the question's block (div dynamicQuestion<id>) or of its guided solution. */

var dynamicButton = null;

document.addEventListener('click', function (e) { dynamicButton = e.target; }, true);

/* The div dynamicQuestion<id> of the question whose button was clicked (else the page's first). */
function dynamicBlock() {
  for (var e = dynamicButton; e; e = e.parentNode) {
    var prev = e;
    if (e.id && e.id.indexOf('dynamicQuestion') === 0) { return e; }
    if (e.id === 'guidedSolution') {
      while ((prev = prev.previousSibling) && !(prev.id && prev.id.indexOf('dynamicQuestion') === 0)) {}
      if (prev) { return prev; }
    }
  }
  return document.querySelector('div[id^="dynamicQuestion"]');
}

/* The fields of the form, those of other dynamic questions left out, as the form posts them. */
function dynamicParams(block, status, next) {
  var own = block.parentNode;
  var others = [];
  var blocks = document.querySelectorAll('div[id^="dynamicQuestion"]');
  for (var i = 0; i < blocks.length; i++) {
    if (blocks[i].parentNode !== own) { others.push(blocks[i].parentNode); }
  }
  var form = block;
  while (form && form.tagName !== 'FORM') { form = form.parentNode; }
  var fields = form ? form.elements : own.querySelectorAll('input, select, textarea');
  var params = [];
  for (var j = 0; j < fields.length; j++) {
    var f = fields[j];
    if (!f.name || f.disabled || f.name === 'questionStatus' || f.name === 'nextSection'
        || /^(button|submit|file)$/.test(f.type) || (/^(checkbox|radio)$/.test(f.type) && !f.checked)) { continue; }
    var other = false;
    for (var k = 0; k < others.length; k++) { if (others[k].contains(f)) { other = true; } }
    if (!other) { params.push(encodeURIComponent(f.name) + '=' + encodeURIComponent(f.value)); }
  }
  params.push('questionStatus=' + status, 'nextSection=' + (next ? 'true' : 'false'));
  return params.join('&');
}

/* Posts the question's fields with this status; the returned block's content goes into target. */
function dynamicPost(block, target, status, next) {
  var request = new XMLHttpRequest();
  request.open('POST', 'contentmanager/DynamicGrader.do', true);
  request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
  request.onreadystatechange = function () {
    if (request.readyState !== 4) { return; }
    if (request.status !== 200) { alert('The question could not be graded (' + request.status + ').'); return; }
    var answer = document.createElement('div');
    answer.innerHTML = request.responseText;
    var returned = answer.querySelector('#dynamicQuestion');
    target.innerHTML = returned ? returned.innerHTML : request.responseText;
    if (typeof startMathEditors === 'function') { startMathEditors(); }
  };
  request.send(dynamicParams(block, status, next));
}

/* Verifies the question's current section; next moves on (a skipped section). */
function verifyQues(next, useMathML) {
  var block = dynamicBlock();
  dynamicPost(block, block, 'Verify', next);
}

/* An adaptive question's Verify link. */
function verify() {
  verifyQues(false, false);
}

/* In the question engine a part of a dynamic question has "Check my work" (#ckmywk), which verifies
   it, and "Next Part" (#nextSection), which after the #nextconfirm question moves on from it. */
document.addEventListener('click', function (e) {
  var link = e.target.closest ? e.target.closest('#ckmywk, #nextSection') : null;
  if (!link) { return; }
  e.preventDefault();
  var next = link.id === 'nextSection', question = (link.closest('table.dmp') || document).querySelector('#nextconfirm');
  if (!next || showConfirm(question ? question.textContent : '')) { verifyQues(next, false); }
});

/* The image of a part's header opens or closes the part: its rows p<N>, a<N> and f<N>, with the
   state in the field i<N> that the page posts. */
function toggleSection(img) {
  var table = img.closest('table.dmp') || document, n = img.id;
  var state = table.querySelector('[id="i' + n + '"]'), open = state.value !== 'true';
  state.value = String(open);
  ['p', 'a', 'f'].forEach(function (r) {
    var row = table.querySelector('[id="' + r + n + '"]');
    if (row) { row.className = open ? '' : 'hidden'; row.style.display = open ? '' : 'none'; }
  });
  img.src = img.src.replace(/(open|closed)_question_part\.png$/, (open ? 'open' : 'closed') + '_question_part.png');
}

/* Shows the question's guided solution in place of its solution button. */
function getGuidedSolution(next, useMathML) {
  var block = dynamicBlock();
  dynamicPost(block, document.getElementById('guidedSolution'), 'showSolution', next);
}

/* Verifies the current step of the guided solution. */
function verifySolution(next, useMathML) {
  var block = dynamicBlock();
  dynamicPost(block, document.getElementById('guidedSolution'), 'verifySolution', next);
}

/* Leaves the current step of the guided solution for the next one. */
function moveOntoNext(next, useMathML) {
  verifySolution(true, useMathML);
}

function showConfirm(message) {
  return confirm(message);
}
