/* Stand-in for the HTML5 question widgets (Html5Question: the sketch, free-body-diagram and
   instruction questions): it draws nothing. Each widget's div (class html5<kind>) gets what the
   script of its kind (sketch.js, fbd.js, uwinstruction.js, which may load before or after this one)
   puts in it, and the answer the student gives goes into the question's hidden field (data-field,
   ans.<id>.0), which the question's grading code reads as $RESPONSE. */
var html5Widgets = window.html5Widgets || {};

/* A text area for the answer, filled with the earlier one (data-response), that writes the field. */
function html5AnswerBox(div, rows) {
  var field = html5Field(div), box = document.createElement('textarea');
  box.rows = rows;
  box.cols = 50;
  box.className = 'html5Answer';
  box.value = div.getAttribute('data-response') || '';
  box.readOnly = !field || div.getAttribute('data-disabled') === 'true';
  if (field) {
    field.value = box.value;
    box.oninput = function () { field.value = box.value; };
  }
  div.appendChild(box);
  return box;
}

/* The widget's hidden answer field; none in feedback, where the widget only shows an answer. */
function html5Field(div) {
  var name = div.getAttribute('data-field');
  return name ? document.getElementsByName(name)[0] : null;
}

/* A line of text in the widget. */
function html5Note(div, text) {
  var p = document.createElement('p');
  p.textContent = text;
  div.appendChild(p);
  return p;
}

function html5Start() {
  for (var kind in html5Widgets) {
    var divs = document.querySelectorAll('div.html5' + kind);
    for (var i = 0; i < divs.length; i++) {
      if (divs[i].html5Started) { continue; }
      divs[i].html5Started = true;
      html5Widgets[kind](divs[i]);
      var correct = divs[i].getAttribute('data-correct');
      if (correct) { divs[i].className += correct === 'true' ? ' html5Correct' : ' html5Incorrect'; }
    }
  }
}

document.addEventListener('DOMContentLoaded', html5Start);
