// Stand-in for the demo bundle's script: a tap on a sample session shows or hides its detail.
document.querySelectorAll('.session').forEach(function (s) {
  s.onclick = function () { var d = s.querySelector('.detail'); d.hidden = !d.hidden; };
});
