#!/bin/sh
# Regenerates the stand-in server's media (stubs/media) and the bundled asset tracks (src/main/assets).
# Short generated tones with plain made-up ID3 tags. Needs Debian's sox and lame; the build never runs it.
set -e
cd "$(dirname "$0")/.."

# tone <out.mp3> <seconds> <frequency> <title> <artist> <album> <year>
tone() {
	mkdir -p "$(dirname "$1")"
	wav=$(mktemp --suffix .wav)
	sox -q -R -n -r 22050 -c 1 -b 16 "$wav" synth "$2" sine "$3" fade 0.05 "$2" 0.05
	lame --quiet -b 32 --tt "$4" --ta "$5" --tl "$6" --ty "$7" --add-id3v2 "$wav" "$1"
	rm -f "$wav"
}

tone stubs/media/remote.mp3 2 523 "Remote Tone" "Stand-in Artist" "Stand-in Album" 2021
tone stubs/media/stream.mp3 4 392 "Stream Tone" "Stand-in Radio" "Stand-in Stream" 2022

for n in 556225 556231 556253 556255 556259 556263 556312 556317 556323; do
	d=src/main/assets/Audio$n/playlist_999119_802633_$n
	tone $d/track1.mp3 1 440 "Track One" "Sample Artist" "Sample Album" 2020
	tone $d/track2.mp3 1 660 "Track Two" "Sample Artist" "Sample Album" 2020
done
