package com.velsavia.filter;
