#!/bin/sh
# Stand-in for the rooted phone and its USB drive: run as root before the tests or the app.
# Makes the app's data directory, /sdcard, /system/bin/ls and /dev/block with sda (the whole disk),
# sda1 and sdb1 (NTFS volume images), sdc1 (no file system) and loop0. Leaves what is already there.
set -e
command -v mkntfs >/dev/null || { apt-get update && apt-get install -y ntfs-3g; }
mkdir -p /data/data/au.zenlalio.ntfsmount /sdcard /system/bin /dev/block
[ -e /system/bin/ls ] || ln -s "$(command -v ls)" /system/bin/ls
cd /dev/block
for d in sda sdc1 loop0; do [ -e $d ] || truncate -s 16M $d; done
for d in sda1 sdb1; do
	[ -e $d ] && continue
	truncate -s 8M $d.new
	mkntfs -F -Q -q $d.new 2>/dev/null
	echo "written on $d" > /tmp/hello.txt
	ntfscp -f -q $d.new /tmp/hello.txt hello.txt
	mv $d.new $d
done
