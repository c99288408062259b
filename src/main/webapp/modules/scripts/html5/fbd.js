/* Stand-in for the free-body-diagram widget (FBDQuestion): over the background image, the student
   writes the forces at the control points (a force, its point and its angle a line); see base.js. */
(window.html5Widgets = window.html5Widgets || {}).fbd = function (div) {
  var background = div.getAttribute('data-background');
  if (background) {
    var img = document.createElement('img');
    img.src = background;
    img.alt = '';
    div.appendChild(img);
  }
  if (div.getAttribute('data-control-points')) { html5Note(div, 'Points: ' + div.getAttribute('data-control-points')); }
  if (div.getAttribute('data-forces')) { html5Note(div, 'Forces: ' + div.getAttribute('data-forces')); }
  if (div.getAttribute('data-instructions') !== 'false') {
    html5Note(div, 'Write each force on a line: its name, the point it acts on and its angle in degrees.');
  }
  html5AnswerBox(div, 4);
};
