// Stand-in for the AdSense loader: accepts pushes and shows nothing.
(function() {
    var queue = window.adsbygoogle;
    window.adsbygoogle = { loaded: true, push: function() {} };
    if (queue && queue.length) { for (var i = 0; i < queue.length; i++) { window.adsbygoogle.push(queue[i]); } }
})();
