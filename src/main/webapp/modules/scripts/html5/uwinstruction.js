/* Stand-in for the instruction widget (UWInstructionQuestion): the presentation's script
   (data-script) shows as its text beside the audio, and the answer records that it was seen; see
   base.js. */
(window.html5Widgets = window.html5Widgets || {}).uwinstruction = function (div) {
  var script = div.getAttribute('data-script');
  if (script) { div.insertBefore(document.createElement('pre'), div.firstChild).textContent = script; }
  var field = html5Field(div);
  if (field && div.getAttribute('data-disabled') !== 'true') { field.value = 'seen'; }
};
